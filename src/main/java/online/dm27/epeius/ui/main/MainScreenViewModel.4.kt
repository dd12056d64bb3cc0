package online.dm27.epeius.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BanInfoData
import online.dm27.epeius.data.model.PromoBannerItem
import online.dm27.epeius.data.model.ServerCategory
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.WatchCompatibility

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {
    val apiClient: EpeiusApiClient

    private val _topWatchfaces: MutableStateFlow<List<ServerWatchfaceItem>> = MutableStateFlow(emptyList())
    private val _catalogWatchfaces: MutableStateFlow<List<ServerWatchfaceItem>> = MutableStateFlow(emptyList())
    private val _testWatchfaces: MutableStateFlow<List<ServerWatchfaceItem>> = MutableStateFlow(emptyList())
    private val _cachedServerFaces: MutableStateFlow<List<ServerWatchfaceItem>> = MutableStateFlow(emptyList())
    private val _categories: MutableStateFlow<List<ServerCategory>> = MutableStateFlow(emptyList())
    private val _promoBanners: MutableStateFlow<List<PromoBannerItem>> = MutableStateFlow(emptyList())
    private val _activeCategoryFilter: MutableStateFlow<String?> = MutableStateFlow(null as String?)
    private val _isDeveloperMode: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val _devUsername: MutableStateFlow<String> = MutableStateFlow("")
    private val _banState: MutableStateFlow<BanInfoData?> = MutableStateFlow(null as BanInfoData?)
    private val _isLoadingServerData: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val _communityUrl: MutableStateFlow<String?> = MutableStateFlow(null as String?)
    /**
     * Reloads every list for the user's watch; the loading flag stays true until the finally block
     * runs, including on the ban return.
     */
    fun refreshServerData() { viewModelScope.launch { _isLoadingServerData.value = true
        try { updateEffectiveUserWatch()
        val userModel = getEffectiveUserWatch_2().id
        // Faces are fetched for every watch model compatible with the user's watch
        val compatibleModels = WatchCompatibility.getCompatibleWatchfaceModels(userModel)
        
        val handshakeResult = apiClient.handshake()
        val handshake = handshakeResult.getOrNull()
        // A failed handshake does not stop the refresh; categories and developer mode keep their
        // old values.
        if (handshake != null) { 
            if (handshake.is_banned) {
                // A ban with no details still sets a non-null state, so the ban is signalled
                // either way.
                _banState.value = handshake.ban_info ?: BanInfoData()
                AppLogger.e("ViewModel", "Device or Watch is BANNED: ${handshake.ban_info?.reason}")
                _isLoadingServerData.value = false
                // Returning early skips all catalog fetches; the lists keep their previous values.
                return@launch
            }
            _categories.value = handshake.categories
            _isDeveloperMode.value = handshake.is_developer
            val developerName = handshake.developer_name
            if (!developerName.isNullOrEmpty()) _devUsername.value = developerName
            if (handshake.community_url.isNotEmpty()) { _communityUrl.value = handshake.community_url; storage.communityUrl = handshake.community_url } }
        
        val topList = mutableListOf<ServerWatchfaceItem>()
        for (model in compatibleModels) { apiClient.getTopWatchfaces(20, model).getOrNull()?.let { topList.addAll(it) } }
        // A face matching several models comes back once per model; with 3 models, up to 60 items
        // shrink to unique ids, then sort by downloads.
        _topWatchfaces.value = topList.distinctBy { it.id }.sortedByDescending { it.downloads }
        
        val catalogList = mutableListOf<ServerWatchfaceItem>()
        for (model in compatibleModels) {
            val filter = _activeCategoryFilter.value
            apiClient.getCatalog(categorySlugs = filter, watchModel = model).getOrNull()?.let { catalogList.addAll(it) }
        }
        _catalogWatchfaces.value = catalogList.distinctBy { it.id }.sortedByDescending { it.downloads }
        
        // Test faces are fetched only in developer mode; otherwise the old list is kept, not
        // cleared.
        if (_isDeveloperMode.value) {
            val testList = mutableListOf<ServerWatchfaceItem>()
            for (model in compatibleModels) { apiClient.getTestWatchfaces(model).getOrNull()?.let { testList.addAll(it) } }
            _testWatchfaces.value = testList.distinctBy { it.id }
        }
        
        val promosResult = apiClient.getPromoBanners()
        val promos = promosResult.getOrNull()
        // An empty or failed promo result keeps the banners already shown.
        if (promos != null && promos.isNotEmpty()) _promoBanners.value = promos
        
        // Any failure is only logged; values set earlier in this pass stay in place.
        _cachedServerFaces.value = storage.getDownloadedFaces() } catch (e: Throwable) { AppLogger.e("ViewModel", "Error loading server data: ${e.message}") }
        finally { _isLoadingServerData.value = false } } }
}
