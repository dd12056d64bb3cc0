/*
 * Backs the main screen with one AndroidViewModel. UI state lives in private MutableStateFlows,
 * each exposed read-only. Many start from values saved in AppStorage, and the connection and
 * install flows are taken straight from MiWearBleManager. Startup work runs in init: built-in
 * faces are copied out of assets, a watch model is picked from the paired devices, then the server
 * catalog, app version check and auto-connect run. Catalog, top and test lists are built by
 * querying every model id compatible with the effective watch, then merging the results and
 * dropping duplicate ids. Each install entry point hands a WatchfaceMeta to proceedWithInstall,
 * which picks a paired watch, connects to it if needed and then calls doInstall to push the bytes
 * over BLE.
 */
package online.dm27.epeius.ui.main

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.api.XiaomiCloudService
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.MiWearProtocol
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.AppVersionInfo
import online.dm27.epeius.data.model.BanInfoData
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.DeveloperStatus
import online.dm27.epeius.data.model.InstallProgress
import online.dm27.epeius.data.model.InstallStage
import online.dm27.epeius.data.model.MiAccountToken
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.PromoBannerItem
import online.dm27.epeius.data.model.ServerCategory
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.SupportedWatch
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.ThemeMode
import online.dm27.epeius.data.model.WatchCompatibility
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.resutils.InspectedWatchfacePackage
import online.dm27.epeius.data.resutils.WatchfaceInspector
import online.dm27.epeius.data.resutils.WatchfaceParser
import online.dm27.epeius.data.storage.AppStorage
import org.json.JSONObject

/**
 * Extending AndroidViewModel gives access to the Application for files, assets, cache and package
 * info without holding an Activity. Every coroutine here runs in viewModelScope and is cancelled
 * when the ViewModel is cleared.
 */
class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    // Storage & Manager Layers
    val storage = AppStorage(application)
    /**
     * Public so screens can call it directly. Several flows below are the manager's own StateFlows
     * re-exposed by reference, so connection state and install progress reach the UI with no
     * copying here.
     */
    val bleManager = MiWearBleManager(application)
    private val cloudService = XiaomiCloudService(application)
    val apiClient = EpeiusApiClient(application, storage)

    // Account States
    private val _accountToken = MutableStateFlow(storage.getToken())
    /**
     * Null means no account is signed in. logout sets it to null, and refreshDevicesFromCloud and
     * updateSsecurity return at once without it.
     */
    val accountToken = _accountToken.asStateFlow()

    private val _pairedDevices = MutableStateFlow(storage.getDevices())
    val pairedDevices = _pairedDevices.asStateFlow()

    private val _activeDeviceMac = MutableStateFlow(storage.getActiveDeviceMac())
    /**
     * logout sets this to an empty string. Every comparison against a device MAC in this class
     * ignores case.
     */
    val activeDeviceMac = _activeDeviceMac.asStateFlow()

    // BLE States
    val discoveredBleDevices = bleManager.discoveredDevices
    val isBleScanning = bleManager.isScanning
    val connectedDevice = bleManager.connectedDevice
    val isConnecting = bleManager.isConnecting
    val connectionStatus = bleManager.connectionStatus
    val installProgress = bleManager.installProgress

    // Watchface & Catalog Selections
    private val _selectedWatchface = MutableStateFlow<WatchfaceMeta?>(null)
    /**
     * The face waiting to be installed. startInstallWatchface reads it, and the download, file,
     * Uri and inspected-package paths each overwrite it.
     */
    val selectedWatchface = _selectedWatchface.asStateFlow()

    private val _downloadedLocalFiles = MutableStateFlow<List<File>>(emptyList())
    val downloadedLocalFiles = _downloadedLocalFiles.asStateFlow()

    // Server Catalog states
    private val _topWatchfaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    val topWatchfaces = _topWatchfaces.asStateFlow()

    private val _catalogWatchfaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    val catalogWatchfaces = _catalogWatchfaces.asStateFlow()

    private val _testWatchfaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    val testWatchfaces = _testWatchfaces.asStateFlow()

    // Local Cached Server Faces & Real-Watch telemetry
    private val _cachedServerFaces = MutableStateFlow<List<ServerWatchfaceItem>>(storage.getDownloadedFaces())
    /**
     * Reloaded from storage after each download and removal. proceedWithInstall searches it to
     * learn which watch model a downloaded face targets.
     */
    val cachedServerFaces = _cachedServerFaces.asStateFlow()

    private val _watchInstalledFaces = MutableStateFlow<List<MiWearProtocol.ParsedInstalledFace>>(emptyList())
    /**
     * Filled from the watch over BLE. installServerWatchface checks it so that a face already on
     * the watch is activated instead of being downloaded again.
     */
    val watchInstalledFaces = _watchInstalledFaces.asStateFlow()

    val watchBattery = bleManager.watchBattery
    val watchStorage = bleManager.watchStorage

    private val _isLoadingWatchFaces = MutableStateFlow(false)
    val isLoadingWatchFaces = _isLoadingWatchFaces.asStateFlow()

    // Categories & Filters
    private val _categories = MutableStateFlow<List<ServerCategory>>(emptyList())
    val categories = _categories.asStateFlow()

    // Promo Banners
    private val _promoBanners = MutableStateFlow<List<PromoBannerItem>>(emptyList())
    val promoBanners = _promoBanners.asStateFlow()

    // Active Category Filter
    private val _activeCategoryFilter = MutableStateFlow("")
    /**
     * The empty string means no category. The value is passed unchanged as the category argument
     * of every catalog request, including searches and refreshes.
     */
    val activeCategoryFilter = _activeCategoryFilter.asStateFlow()

    // Preview Bitmaps
    private val _previewBitmaps = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    /**
     * Keys are the face id, or the id with "_aod" appended for the always-on preview. loadPreview
     * replaces the whole map instead of changing it in place, so the StateFlow sees a new value
     * and emits.
     */
    val previewBitmaps = _previewBitmaps.asStateFlow()

    // Developer Hub States
    private val _isDeveloperMode = MutableStateFlow(storage.isDeveloperMode())
    val isDeveloperMode = _isDeveloperMode.asStateFlow()

    private val _devUsername = MutableStateFlow(storage.getDevUsername())
    val devUsername = _devUsername.asStateFlow()

    private val _devRole = MutableStateFlow(storage.getDevRole())
    val devRole = _devRole.asStateFlow()

    private val _devStatus = MutableStateFlow<DeveloperStatus?>(null)
    /**
     * Stays null until a developer key is verified, either at startup or in activateDeveloperKey.
     * deactivateDeveloperKey resets it to null.
     */
    val devStatus = _devStatus.asStateFlow()

    private val _banState = MutableStateFlow<BanInfoData?>(null)
    /**
     * Set only from a handshake that reports a ban. While it is non-null, installServerWatchface
     * refuses to install.
     */
    val banState = _banState.asStateFlow()

    private val _inspectedPackage = MutableStateFlow<InspectedWatchfacePackage?>(null)
    val inspectedPackage = _inspectedPackage.asStateFlow()

    private val _isInspecting = MutableStateFlow(false)
    val isInspecting = _isInspecting.asStateFlow()

    private val _isUploadingToCloud = MutableStateFlow(false)
    val isUploadingToCloud = _isUploadingToCloud.asStateFlow()

    // App Update States
    private val _availableUpdate = MutableStateFlow<AppVersionInfo?>(null)
    val availableUpdate = _availableUpdate.asStateFlow()

    private val _isUpdateDialogVisible = MutableStateFlow(false)
    val isUpdateDialogVisible = _isUpdateDialogVisible.asStateFlow()

    private val _isDownloadingUpdate = MutableStateFlow(false)
    val isDownloadingUpdate = _isDownloadingUpdate.asStateFlow()

    private val _updateDownloadProgress = MutableStateFlow(0.0f)
    /**
     * Reset to 0 when a download starts. After that it only takes the values passed to the
     * downloadApk progress callback.
     */
    val updateDownloadProgress = _updateDownloadProgress.asStateFlow()

    // Customizable Modular Themes States
    private val _currentTheme = MutableStateFlow(storage.getTheme())
    val currentTheme = _currentTheme.asStateFlow()
    // UI Dialogs & Triggers
    private val _isLoginDialogVisible = MutableStateFlow(false)
    val isLoginDialogVisible = _isLoginDialogVisible.asStateFlow()

    private val _activeErrorMessage = MutableStateFlow<String?>(null)
    val activeErrorMessage = _activeErrorMessage.asStateFlow()

    private val _isInstallModalVisible = MutableStateFlow(false)
    val isInstallModalVisible = _isInstallModalVisible.asStateFlow()

    private val _isLogViewerVisible = MutableStateFlow(false)
    val isLogViewerVisible = _isLogViewerVisible.asStateFlow()

    private val _isDevTabUnlocked = MutableStateFlow(storage.isDevTabUnlocked())
    val isDevTabUnlocked = _isDevTabUnlocked.asStateFlow()

    private val _watchTelemetryState = MutableStateFlow<String?>(null)
    val watchTelemetryState = _watchTelemetryState.asStateFlow()

    private val _isTelemetryLoading = MutableStateFlow(false)
    val isTelemetryLoading = _isTelemetryLoading.asStateFlow()

    private val _isLoadingServerData = MutableStateFlow(false)
    val isLoadingServerData = _isLoadingServerData.asStateFlow()

    // User specified watch model, falling back to the second supported watch
    private val _selectedWatchModel = MutableStateFlow(
        SupportedWatches.ALL_WATCHES.find { it.id == storage.getSelectedWatchModel() }
            ?: SupportedWatches.ALL_WATCHES[1]
    )
    /**
     * Changed by selectWatchModel, autoDetectAndSelectModel and the connection collector in init.
     * Each of these also saves the id through storage.setSelectedWatchModel, so a new instance
     * restores the same model.
     */
    val selectedWatchModel = _selectedWatchModel.asStateFlow()

    // Effective watch model
    private val _effectiveUserWatch = MutableStateFlow(_selectedWatchModel.value)
    /**
     * Seeded with the selected model, then recomputed only through updateEffectiveUserWatch.
     * proceedWithInstall reads this cached value, while most other callers call
     * getEffectiveUserWatch directly for a fresh answer.
     */
    val effectiveUserWatch: StateFlow<SupportedWatch> = _effectiveUserWatch.asStateFlow()

    // Community URL preference
    private val _communityUrl = MutableStateFlow(storage.getCommunityUrl())
    val communityUrl = _communityUrl.asStateFlow()

    /**
     * Handle to the install-queue polling loop. onAppForegrounded starts it, onAppBackgrounded
     * cancels it and sets it to null, and startPendingInstallPolling checks it so that only one
     * loop runs.
     */
    private var pendingInstallJob: Job? = null


    init {
        // Starts two independent coroutines. One does the startup sequence; the other watches the
        // BLE connection for as long as the ViewModel lives.
        AppLogger.i("ViewModel", "EPEIUS initialized. Running handshake and loading catalog...")

        // The steps run one after another in this coroutine. refreshServerData and
        // checkForAppUpdates each launch their own coroutine, so they do not hold up the
        // auto-connect and developer checks that follow.
        viewModelScope.launch {
            // Unpack built-in watch faces
            unpackBuiltInFaces()

            // Pick the model of the active paired device, or of the first paired device
            val activeMac = storage.getActiveDeviceMac()
            // If no saved MAC matches a paired device, the first paired device decides the model.
            // With no paired devices the stored selection is kept.
            val activeDevice = _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) } ?: _pairedDevices.value.firstOrNull()
            if (activeDevice != null) {
                autoDetectAndSelectModel(activeDevice.name, activeDevice.model)
            }

            // The effective watch is recomputed inside refreshServerData, so the catalog follows
            // the model chosen just above.
            refreshServerData()
            checkForAppUpdates(silent = true)
            // Does nothing without BLUETOOTH_CONNECT on Android 12 and later, or when a device is
            // already connected.
            checkAutoConnect()

            // If user is developer, load the local catalog and check the Developer API key
            if (storage.isDeveloperMode()) {
                // scanDownloadFolder checks the in-memory developer flag. At this point that flag
                // still holds the value loaded from storage, because the handshake has not
                // answered yet.
                scanDownloadFolder()

                val savedKey = storage.getDevApiKey()
                if (savedKey.isNotEmpty()) {
                    try {
                        // A failed Result means the server rejected the saved key, so developer
                        // mode is switched off. A thrown exception leaves developer mode as it
                        // was.
                        val result = apiClient.verifyDevApiKey(savedKey)
                        if (result.isSuccess) {
                            val status = result.getOrThrow()
                            _devStatus.value = status
                            _devRole.value = status.role
                        } else {
                            deactivateDeveloperKey()
                        }
                    } catch (e: Exception) {
                        // Errors thrown by the check are ignored
                    }
                }
            }
        }

        // When a watch connects, match its model in the supported registry and query its installed faces
        viewModelScope.launch {
            // Runs once for each value connectedDevice emits. When a connected watch matches a
            // supported model, the selected model is locked to that watch and the catalog is
            // reloaded on every connect, even if the model did not change.
            bleManager.connectedDevice.collect { dev ->
                if (dev != null) {
                    // Пробуем найти по моделям (по имени и модели)
                    val matched = SupportedWatches.findMatching(dev.name, dev.pairedDevice?.model)
                    if (matched != null) {
                        if (_selectedWatchModel.value.id != matched.id) {
                            AppLogger.i("ViewModel", "Подключены часы ${matched.name}. Каталог автоматически зафиксирован на этой модели.")
                            _selectedWatchModel.value = matched
                            storage.setSelectedWatchModel(matched.id)
                        }
                        updateEffectiveUserWatch()
                        refreshServerData()
                    }

                    // Запрашиваем список установленных циферблатов на часах после небольшой задержки
                    viewModelScope.launch {
                        // The wait runs in a child coroutine, so the collector is free to handle
                        // the next connection change at once.
                        delay(600)
                        refreshWatchInstalledFaces()
                    }
                } else {
                    // Часы отключены - пересчитываем эффективные часы
                    updateEffectiveUserWatch()
                }
            }
        }
    }

    /**
     * Picks the model in a fixed order: first the saved active paired device, then the watch
     * connected right now, then the first paired device, and finally the model chosen in the UI.
     * For example, if the active MAC belongs to a device whose name matches no supported watch,
     * the connected watch decides the model instead.
     */
    fun getEffectiveUserWatch(): SupportedWatch {
        val activeMac = storage.getActiveDeviceMac()
        
        // 1. Если активное устройство выбрано в настройках/списке, берем его модель
        if (!activeMac.isNullOrBlank()) {
            val pairedActive = _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) }
            if (pairedActive != null) {
                val modelFound = SupportedWatches.findMatching(pairedActive.name, pairedActive.model)
                if (modelFound != null) return modelFound
            }
        }

        // 2. Если активного устройства нет в списках, используем актуально подключенные в данный момент часы
        val connDev = bleManager.connectedDevice.value
        // Checks both the manager's connection flag and the device flow, so a device object left
        // behind after a disconnect is not used.
        if (bleManager.isConnected() && connDev != null) {
            val modelFound = SupportedWatches.findMatching(connDev.name, connDev.pairedDevice?.model)
            if (modelFound != null) return modelFound
        }
        
        // 3. Если нет активного и подключенного, берем первое сопряженное из списка, если оно совместимо
        _pairedDevices.value.firstOrNull()?.let { first ->
            val matched = SupportedWatches.findMatching(first.name, first.model)
            if (matched != null) return matched
        }
        
        // 4. Фовллбек: дефолтно выбранные в интерфейсе часы
        return _selectedWatchModel.value
    }

    private fun updateEffectiveUserWatch() {
        // The only place that writes _effectiveUserWatch, so callers must run it after changing
        // paired devices, the active MAC or the selection.
        _effectiveUserWatch.value = getEffectiveUserWatch()
    }

    /**
     * While a watch is connected, only the connected watch's model is accepted. Choosing any other
     * model shows an error and changes nothing.
     */
    fun selectWatchModel(watch: SupportedWatch) {
        val connDev = bleManager.connectedDevice.value
        val isConnectedToWatch = bleManager.isConnected() && connDev != null
        
        if (isConnectedToWatch) {
            val userWatch = getEffectiveUserWatch()
            if (watch.id != userWatch.id) {
                // Пока подключены часы, каталог привязан к их модели
                showError("Нельзя переключить базу: подключены часы ${userWatch.name}. Каталог зафиксирован на вашей модели.")
                return
            }
        }

        // Если выбор не изменился - ничего не делаем
        if (_selectedWatchModel.value.id == watch.id) return

        _selectedWatchModel.value = watch
        storage.setSelectedWatchModel(watch.id)

        // Делаем активным первое сопряженное устройство выбранной модели
        val matchingPairedDevice = _pairedDevices.value.find { pDev ->
            SupportedWatches.findMatching(pDev.name, pDev.model)?.id == watch.id
        }
        // With no paired device of the chosen model, the active MAC stays as it was, so
        // getEffectiveUserWatch may still resolve to the old device's model.
        if (matchingPairedDevice != null) {
            storage.setActiveDeviceMac(matchingPairedDevice.mac)
            _activeDeviceMac.value = matchingPairedDevice.mac
        }

        updateEffectiveUserWatch()
        refreshServerData()
    }

    fun selectPairedDevice(dev: PairedDevice) {
        // Если мы сейчас подключены к другому устройству, его нужно автоматически отключить,
        // чтобы можно было подключиться к указанному dev.mac
        val connDev = bleManager.connectedDevice.value
        // Only drops the current connection. No connection to the new device is started here; that
        // is left to checkAutoConnect or an explicit connect call.
        if (bleManager.isConnected() && connDev != null && !connDev.mac.equals(dev.mac, ignoreCase = true)) {
            AppLogger.i("ViewModel", "Switching active device from ${connDev.mac} to ${dev.mac}. Disconnecting old device.")
            bleManager.disconnect()
        }

        storage.setActiveDeviceMac(dev.mac)
        _activeDeviceMac.value = dev.mac
        
        // Автоматически выбрать модель часов по имени и коду модели устройства
        autoDetectAndSelectModel(dev.name, dev.model)
        updateEffectiveUserWatch()
    }

    /**
     * An unmatched name and model code leave the selection alone. A match is always saved and the
     * effective watch recomputed, but the catalog is reloaded only when the model id actually
     * changed.
     */
    fun autoDetectAndSelectModel(name: String?, modelCode: String?) {
        val matched = SupportedWatches.findMatching(name, modelCode)
        if (matched != null) {
            val changed = _selectedWatchModel.value.id != matched.id
            _selectedWatchModel.value = matched
            storage.setSelectedWatchModel(matched.id)
            updateEffectiveUserWatch()
            if (changed) {
                AppLogger.i("ViewModel", "Автоматически выбрана модель часов: ${matched.name} (${matched.id})")
                refreshServerData()
            }
        }
    }

    // Ссылка на сообщество; при пустом значении открывается ссылка по умолчанию
    fun openCommunityGroup(context: android.content.Context) {
        // Uses a fixed default link when the stored preference is empty. The handshake can replace
        // the preference with a non-empty server value.
        val urlRaw = _communityUrl.value.ifEmpty { "https://t.me/example_channel" }
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(urlRaw))
            // FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an Activity, such as
            // the Application context.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e("ViewModel", "Error opening community URL: ${e.message}")
            showError("Не удалось открыть браузер/Telegram: ${e.message}")
        }
    }

    fun setTheme(mode: ThemeMode) {
        storage.setTheme(mode)
        _currentTheme.value = mode
    }

    // ========== Filtering ==========

    fun setCategoryFilter(category: String) {
        // The filter is stored before the request so that later searches and refreshes use the
        // same category.
        _activeCategoryFilter.value = category
        viewModelScope.launch {
            // Aggregate results across all model IDs compatible with the
            // user's watch, dropping duplicates by id.
            val currentModel = getEffectiveUserWatch().id
            val models = WatchCompatibility.getCompatibleWatchfaceModels(currentModel)
            val merged = mutableListOf<ServerWatchfaceItem>()
            for (model in models) {
                // getOrNull skips any model whose request fails, so one failing model does not
                // empty the whole list.
                apiClient.getCatalog(category = category, model = model)
                    .getOrNull()
                    ?.let { merged.addAll(it) }
            }
            // distinctBy keeps the first copy of each id, then sorting puts the highest
            // downloads_count first. For example, two models both returning face "a" with 50
            // downloads plus "b" with 80 give the list [b, a].
            _catalogWatchfaces.value = merged
                .distinctBy { it.id }
                .sortedByDescending { it.downloads_count }
        }
    }

    // ========== Search ==========

    fun searchCatalog(query: String) {
        // Combines the query with the current category filter and merges per compatible model,
        // just like setCategoryFilter. The result replaces the catalog list, so a later
        // refreshServerData overwrites it with the query-free catalog.
        viewModelScope.launch {
            val currentModel = getEffectiveUserWatch().id
            val models = WatchCompatibility.getCompatibleWatchfaceModels(currentModel)
            val merged = mutableListOf<ServerWatchfaceItem>()
            for (model in models) {
                apiClient.getCatalog(query = query, category = _activeCategoryFilter.value, model = model)
                    .getOrNull()
                    ?.let { merged.addAll(it) }
            }
            _catalogWatchfaces.value = merged
                .distinctBy { it.id }
                .sortedByDescending { it.downloads_count }
        }
    }

    /**
     * The loading flag is set before the try and cleared in finally, so it goes back to false
     * whether the run finishes, stops early on a ban, or fails.
     */
    fun refreshServerData() { viewModelScope.launch { _isLoadingServerData.value = true
        try { updateEffectiveUserWatch()
        val userModel = getEffectiveUserWatch().id
        // Faces are fetched for every watch model compatible with the user's watch
        val compatibleModels = WatchCompatibility.getCompatibleWatchfaceModels(userModel)
        
        // A failed handshake is skipped and the lists are still loaded, keeping the previous
        // categories and developer flag.
        val handshake = apiClient.handshake().getOrNull()
        if (handshake != null) { 
            // A ban stops the refresh before any list is loaded, so the top, catalog, test and
            // promo lists keep their earlier contents.
            if (handshake.is_banned) {
                _banState.value = handshake.ban_info ?: BanInfoData()
                AppLogger.e("ViewModel", "Device or Watch is BANNED: ${handshake.ban_info?.reason}")
                _isLoadingServerData.value = false
                return@launch
            }
            _categories.value = handshake.categories
            // The server value overrides the developer flag in memory only; this line does not
            // write it to storage.
            _isDeveloperMode.value = handshake.is_developer
            val developerName = handshake.developer_name
            if (!developerName.isNullOrEmpty()) _devUsername.value = developerName
            // The community URL is saved only when the server sends a non-empty one, so an empty
            // value never erases a saved link.
            if (handshake.community_url.isNotEmpty()) { _communityUrl.value = handshake.community_url; storage.setCommunityUrl(handshake.community_url) } }
        
        val topList = mutableListOf<ServerWatchfaceItem>()
        // Asks for 20 faces per model, so the merged list can hold more than 20. For example, two
        // compatible models can give up to 40 faces after duplicates are removed.
        for (model in compatibleModels) { apiClient.getTopWatchfaces(20, model).getOrNull()?.let { topList.addAll(it) } }
        _topWatchfaces.value = topList.distinctBy { it.id }.sortedByDescending { it.downloads_count }
        
        val catalogList = mutableListOf<ServerWatchfaceItem>()
        for (model in compatibleModels) {
            val filter = _activeCategoryFilter.value
            apiClient.getCatalog(category = filter, model = model).getOrNull()?.let { catalogList.addAll(it) }
        }
        _catalogWatchfaces.value = catalogList.distinctBy { it.id }.sortedByDescending { it.downloads_count }
        
        // Test faces are loaded only in developer mode. Unlike the other lists, they keep server
        // order and are not sorted by downloads.
        if (_isDeveloperMode.value) {
            val testList = mutableListOf<ServerWatchfaceItem>()
            for (model in compatibleModels) { apiClient.getTestWatchfaces(model).getOrNull()?.let { testList.addAll(it) } }
            _testWatchfaces.value = testList.distinctBy { it.id }
        }
        
        val promos = apiClient.getPromoBanners().getOrNull()
        // Banners are replaced only by a non-empty answer, so a failed or empty request keeps the
        // banners already shown.
        if (promos != null && promos.isNotEmpty()) _promoBanners.value = promos
        
        _cachedServerFaces.value = storage.getDownloadedFaces() } catch (e: Throwable) { AppLogger.e("ViewModel", "Error loading server data: ${e.message}") }
        finally { _isLoadingServerData.value = false } } }

    /**
     * AOD and regular previews of the same face are cached separately. A key already in the map
     * returns at once with no network call.
     */
    fun loadPreview(id: String, isAod: Boolean) {
        val key = if (isAod) "${id}_aod" else id
        if (_previewBitmaps.value.containsKey(key)) return
        viewModelScope.launch {
            val bmp = apiClient.fetchPreviewBitmap(id, isAod)
            // A null bitmap is not stored, so a later call for the same key tries again.
            if (bmp != null) {
                val updated = _previewBitmaps.value.toMutableMap()
                updated[key] = bmp
                _previewBitmaps.value = updated
            }
        }
    }

    /**
     * Checks run in this order before any download: ban state, model compatibility, then whether
     * the face is already on the watch.
     */
    fun installServerWatchface(item: ServerWatchfaceItem) {
        if (_banState.value != null) {
            showError("Устройство заблокировано")
            return
        }
        val userWatch = getEffectiveUserWatch()
        
        // Local compatibility gate before any download
        val compatible = WatchCompatibility.isWatchfaceCompatible(item.target_model, userWatch.id)
        // The check uses the fresh effective watch, not the cached flow, so a model change just
        // made is taken into account.
        if (!compatible) {
            val targetName = WatchCompatibility.getModelDisplayName(item.target_model)
            showError(
                "Установка заблокирована: данный циферблат предназначен для $targetName " +
                "и не может быть установлен на ваши ${userWatch.name}. " +
                "Это защищает устройство от сбоя экрана и прошивки."
            )
            return
        }

        // Check if already installed on the watch
        val installed = _watchInstalledFaces.value.find { face ->
            face.id.equals(item.watchface_id, ignoreCase = true) ||
            face.id.equals(item.id, ignoreCase = true) ||
            face.id.equals(item.id.replace("-", "").take(12), ignoreCase = true) ||
            face.name.equals(item.title, ignoreCase = true)
        }
        if (installed != null) {
            // The face currently shown only produces a notice. An installed but inactive face is
            // switched on over BLE with no download.
            if (installed.isCurrent) {
                showError("Циферблат '${item.title}' уже установлен и активен на часах.")
            } else {
                // Just activate it directly! No download needed.
                applyWatchfaceOnWatch(installed.id)
            }
            return
        }

        // The install modal opens before the download starts, so the user sees progress at once.
        // It is closed again only if the download fails.
        viewModelScope.launch {
            _isInstallModalVisible.value = true
            _activeErrorMessage.value = null

            // Download and Decrypt
            val downloadRes = apiClient.downloadAndDecryptWatchface(item)
            downloadRes.onSuccess { meta ->
                _selectedWatchface.value = meta
                // Reloads the cached list from storage after the download, so proceedWithInstall
                // can find the target model of this face.
                _cachedServerFaces.value = storage.getDownloadedFaces()

                // Proceed to installation wizard
                proceedWithInstall(WatchfaceInstallMode.AUTO, meta)
            }.onFailure { err ->
                _isInstallModalVisible.value = false
                showError("Ошибка загрузки циферблата: ${err.message}")
            }
        }
    }

    // ----------------------------------------------------
    // Developer Key Activation/Deactivation
    // ----------------------------------------------------
    fun activateDeveloperKey(key: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The key is trimmed before it is checked. onResult is called from this coroutine
            // once, with either the server role and name or the error message.
            val res = apiClient.verifyDevApiKey(key.trim())
            res.onSuccess { status ->
                _isDeveloperMode.value = true
                _devUsername.value = status.username
                _devRole.value = status.role
                _devStatus.value = status
                
                // Unlock Dev Tab once key is activated successfully
                _isDevTabUnlocked.value = true
                storage.setDevTabUnlocked(true)

                // Refresh downloads & server metadata
                scanDownloadFolder()
                refreshServerData()

                onResult(true, "Режим разработчика активирован! Роль: ${status.role.uppercase()}. Добро пожаловать, ${status.username}.")
            }.onFailure { err ->
                onResult(false, err.message ?: "Неверный ключ")
            }
        }
    }

    fun deactivateDeveloperKey() {
        // Clears developer data in storage and in every related flow, and locks the developer tab
        // again. Catalog lists already loaded are not reloaded here.
        storage.clearDevMode()
        _isDeveloperMode.value = false
        _devUsername.value = ""
        _devRole.value = ""
        _devStatus.value = null
        
        _isDevTabUnlocked.value = false
        storage.setDevTabUnlocked(false)

        AppLogger.i("ViewModel", "Developer mode deactivated")
    }

    // ----------------------------------------------------
    // Downloads Scanner (Developer Mode only)
    // ----------------------------------------------------
    private fun unpackBuiltInFaces() {
        // Copies every asset under "faces" into the app's files/faces folder. Existing non-empty
        // files are kept, so a zero-length file from an interrupted copy is copied again on the
        // next start.
        try {
            val facesDir = File(getApplication<Application>().filesDir, "faces")
            if (!facesDir.exists()) facesDir.mkdirs()
            val assetManager = getApplication<Application>().assets
            val assetList = assetManager.list("faces") ?: emptyArray()
            for (filename in assetList) {
                val outFile = File(facesDir, filename)
                if (!outFile.exists() || outFile.length() == 0L) {
                    assetManager.open("faces/$filename").use { input ->
                        outFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Unpacking is best-effort; the first error stops it silently
        }
    }

    fun scanDownloadFolder() {
        // Does nothing outside developer mode. The scan runs on the IO dispatcher and publishes a
        // single combined list when both folders are done.
        if (!_isDeveloperMode.value) return
        viewModelScope.launch(Dispatchers.IO) {
            val foundFiles = mutableListOf<File>()
            
            // 1. Scan local internal faces
            val internalFaces = File(getApplication<Application>().filesDir, "faces")
            if (internalFaces.exists()) {
                foundFiles.addAll(findWatchfaceFiles(internalFaces))
            }

            // 2. Scan public Download folder
            try {
                // Errors reaching the public Download folder are ignored, so the internal faces
                // found above are still published.
                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir != null && downloadsDir.exists()) {
                    foundFiles.addAll(findWatchfaceFiles(downloadsDir))
                }
            } catch (e: Throwable) { }

            // Deduplicate & Update
            _downloadedLocalFiles.value = foundFiles.distinctBy { it.absolutePath }
        }
    }

    /**
     * Recursive search for watchface files (.mwz, .bin, .face), descending at most
     * maxDepth levels of subfolders and skipping hidden folders.
     */
    private fun findWatchfaceFiles(dir: File, maxDepth: Int = 2): List<File> {
        // maxDepth counts the folder levels still allowed. With the default 2: files in dir, in
        // its subfolders (1) and in their subfolders (0) are found; deeper calls get -1 and return
        // empty. Extensions are matched after lowercasing, so ".MWZ" counts too.
        if (!dir.exists() || !dir.canRead() || maxDepth < 0) return emptyList()
        val results = mutableListOf<File>()
        try {
            dir.listFiles()?.forEach { file ->
                if (file.isFile) {
                    val name = file.name.lowercase()
                    if (name.endsWith(".mwz") || name.endsWith(".bin") || name.endsWith(".face")) {
                        results.add(file)
                    }
                } else if (file.isDirectory) {
                    if (!file.name.startsWith(".")) {
                        results.addAll(findWatchfaceFiles(file, maxDepth - 1))
                    }
                }
            }
        } catch (e: Throwable) {
            // Errors end the scan; files found so far are returned
        }
        return results
    }

    /**
     * Selects a local watchface file. Only available in developer mode.
     */
    fun selectLocalFile(file: File) {
        // The whole file is read into memory before parsing. A read or parse error shows an error
        // and leaves the previous selection in place; a missing file is only logged.
        if (!_isDeveloperMode.value) return
        viewModelScope.launch(Dispatchers.IO) {
            if (file.exists()) {
                val path = file.absolutePath
                AppLogger.i("ViewModel", "Selected local firmware bundle: $path")
                try {
                    val data = file.readBytes()
                    val meta = WatchfaceParser.parseBytes(file.name, data)
                    _selectedWatchface.value = meta
                    AppLogger.i("ViewModel", "Selected local watchface: ${file.name}")
                } catch (e: Throwable) {
                    showError("Не удалось прочитать файл: ${e.message}")
                }
            } else {
                AppLogger.e("ViewModel", "Selected local firmware bundle does not exist: ${file.absolutePath}")
            }
        }
    }

    /**
     * When both are given, the Uri is used and the path ignored. A parse failure from the Uri path
     * becomes an exception through getOrThrow and ends in the catch.
     */
    fun installFromFileOrUri(
        filePath: String?,
        dataUri: Uri?,
        contentResolver: ContentResolver,
        mode: WatchfaceInstallMode = WatchfaceInstallMode.AUTO
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val source = filePath ?: dataUri?.toString()
            AppLogger.i("ViewModel", "Install requested: $source (mode=$mode)")
            try {
                val meta = dataUri?.let { WatchfaceParser.parseUri(getApplication(), it).getOrThrow() }
                    ?: filePath?.let {
                        val f = File(it); WatchfaceParser.parseBytes(f.name, f.readBytes())
                    }
                if (meta != null) {
                    _selectedWatchface.value = meta
                    // The install is started on Main, while the parsing above stays on IO.
                    withContext(Dispatchers.Main) {
                        startInstallWatchface(mode)
                    }
                }
            } catch (e: Throwable) {
                showError("Ошибка выбора файла: ${e.message}")
            }
        }
    }

    /**
     * Connects to the saved active device, or to the first paired device if none matches.
     * Skipped while the install modal is open or a device is already connected.
     */
    fun checkAutoConnect() {
        // Skipped while an install modal is open, so an install's own connection is not replaced.
        if (_isInstallModalVisible.value || bleManager.isConnected()) return
        
        // Without BLUETOOTH_CONNECT (Android 12+) no connection is attempted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getApplication(), android.Manifest.permission.BLUETOOTH_CONNECT)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        // If the saved MAC matches no paired device, the first paired device is used. With none,
        // nothing is attempted.
        val activeMac = storage.getActiveDeviceMac()
        val targetDevice = _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) }
            ?: _pairedDevices.value.firstOrNull()

        if (targetDevice != null) {
            AppLogger.i("ViewModel", "Auto-connecting to saved device: ${targetDevice.name} (${targetDevice.mac})")
            // The model is selected before connecting, so the catalog matches the watch even if
            // the connection fails.
            autoDetectAndSelectModel(targetDevice.name, targetDevice.model)
            connectPairedDevice(targetDevice)
        }
    }

    fun setLoginDialogVisible(visible: Boolean) {
        _isLoginDialogVisible.value = visible
    }

    fun setInstallModalVisible(visible: Boolean) {
        _isInstallModalVisible.value = visible
    }

    fun setLogViewerVisible(visible: Boolean) {
        _isLogViewerVisible.value = visible
    }

    /**
     * Reads the current state from storage, not from the flow, and returns the new state for the
     * caller to show.
     */
    fun toggleDevTab(): Boolean {
        // A second call locks the tab again. Storage is written before the flow so both hold the
        // same value.
        val newState = !storage.isDevTabUnlocked()
        storage.setDevTabUnlocked(newState)
        _isDevTabUnlocked.value = newState
        return newState
    }

    /**
     * onComplete gets JSON both ways. Success gives the telemetry map printed with two-space
     * indents; failure gives an object whose only key is "error". The loading flag is cleared in
     * finally.
     */
    fun fetchWatchTelemetry(onComplete: (String) -> Unit = {}) {
        viewModelScope.launch {
            _isTelemetryLoading.value = true
            try {
                val telemetryMap = bleManager.exportWatchTelemetry()
                val json = JSONObject(telemetryMap).toString(2)
                _watchTelemetryState.value = json
                onComplete(json)
            } catch (e: Exception) {
                val errorJson = JSONObject(mapOf("error" to (e.message ?: "Ошибка экспорта"))).toString(2)
                _watchTelemetryState.value = errorJson
                onComplete(errorJson)
            } finally {
                _isTelemetryLoading.value = false
            }
        }
    }

    fun copyTelemetryToClipboard(context: android.content.Context, json: String) {
        // The casts follow the platform contract for CLIPBOARD_SERVICE. The label only names the
        // clip for the system.
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("Epeius Telemetry", json)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Wraps a plain-text send in a chooser. NEW_TASK allows a non-Activity context. If no activity
     * can be started, a short toast is shown instead of an exception.
     */
    fun shareTelemetry(context: android.content.Context, json: String) {
        try {
            val sendIntent = android.content.Intent().apply {
                action = android.content.Intent.ACTION_SEND
                putExtra(android.content.Intent.EXTRA_TEXT, json)
                type = "text/plain"
            }
            val shareIntent = android.content.Intent.createChooser(sendIntent, "Экспорт данных часов EPEIUS")
            shareIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(shareIntent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "Не удалось открыть меню отправки", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * There is one message slot, so a new message replaces an unread one. applyWatchfaceOnWatch
     * and deleteWatchfaceFromWatch also put success notices into the same slot.
     */
    fun showError(message: String) {
        _activeErrorMessage.value = message
    }

    fun dismissError() {
        _activeErrorMessage.value = null
    }

    fun copyErrorToClipboard(context: android.content.Context) {
        // Copies nothing when no message is shown.
        val msg = _activeErrorMessage.value ?: return
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("Epeius Error", msg)
        clipboard.setPrimaryClip(clip)
    }

    fun copyLogsToClipboard(context: android.content.Context) {
        val logs = AppLogger.exportToString()
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("Epeius Logs", logs)
        clipboard.setPrimaryClip(clip)
    }

    fun shareLogs(context: android.content.Context) {
        AppLogger.shareLogs(context)
    }

    // EXPORT ALL KEYS & TOKENS FOR DEVELOPERS
    fun exportAllKeysAndTokens(): String {
        // Prefers in-memory values and falls back to storage when the flows are empty. The result
        // is a plain-text report in four sections: account, paired devices, BLE session and
        // developer mode.
        val token = _accountToken.value ?: storage.getToken()
        val devices = _pairedDevices.value.ifEmpty { storage.getDevices() }
        val session = bleManager.getSessionKeys()
        val connDev = bleManager.connectedDevice.value
        val devMode = storage.isDeveloperMode()
        val devKey = storage.getDevApiKey()
        val devUser = storage.getDevUsername()
        val devUuid = storage.getDeviceUUID()
        val activeMac = storage.getActiveDeviceMac()

        return buildString {
            appendLine("==================================================")
            appendLine("EPEIUS: ПОЛНЫЙ ДАМП КЛЮЧЕЙ И ТОКЕНОВ")
            // The time stamp uses the device's default locale and time zone.
            appendLine("Экспортировано: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
            appendLine("==================================================")
            appendLine()

            appendLine("[ 1. АККАУНТ XIAOMI / MI FITNESS ]")
            if (token != null) {
                appendLine("• User ID: ${token.userId.ifEmpty { "Не указан" }}")
                appendLine("• cUserId: ${token.cUserId.ifEmpty { "Не указан" }}")
                appendLine("• Регион: ${token.region}")
                appendLine("• Device ID: ${token.deviceId.ifEmpty { "epius" }}")
                appendLine("• ssecurity (Мастер-токен сессии Xiaomi Cloud):")
                appendLine("  ${token.ssecurity.ifEmpty { "(Пусто - требуется авторизация)" }}")
                appendLine("• serviceToken (Токен доступа Health API):")
                appendLine("  ${token.serviceToken.ifEmpty { "(Пусто)" }}")
                if (token.passToken.isNotEmpty()) {
                    appendLine("• passToken:")
                    appendLine("  ${token.passToken}")
                }
            } else {
                appendLine("• Аккаунт Xiaomi: не авторизован")
            }
            appendLine()

            appendLine("[ 2. СОПРЯЖЕННЫЕ ЧАСЫ И MASTER AES КЛЮЧИ ]")
            appendLine("Всего устройств в базе: ${devices.size}")
            if (devices.isEmpty()) {
                appendLine("• Устройства отсутствуют")
            } else {
                devices.forEachIndexed { index, dev ->
                    appendLine("${index + 1}. ${dev.name}")
                    appendLine("   • MAC-адрес: ${dev.mac}")
                    appendLine("   • Модель: ${dev.model.ifEmpty { "Vela OS" }}")
                    appendLine("   • Master AES Key (encryptKey): ${dev.encryptKey.ifEmpty { "НЕ НАЙДЕН" }}")
                    if (dev.sid.isNotEmpty()) {
                        appendLine("   • Cloud SID: ${dev.sid}")
                    }
                    appendLine("   • Статус: ${dev.status}")
                }
            }
            appendLine()

            appendLine("[ 3. АКТИВНАЯ BLUETOOTH / SPP СЕССИЯ ]")
            val isGen2 = bleManager.isGen2Device(connDev)
            // The session counts as active either when session keys exist or when a Gen2 device is
            // connected without them. A connected device that meets neither test is reported as
            // transport only.
            if (connDev != null && (session != null || (isGen2 && bleManager.isConnected()))) {
                appendLine("• Статус: ПОДКЛЮЧЕНО И АВТОРИЗОВАНО (${connDev.name})")
                appendLine("• MAC-адрес часов: ${connDev.mac}")
                if (session != null) {
                    appendLine("• Auth Key: ${XiaomiCrypto.toHex(session.authKey)}")
                    appendLine("• Session Enc Key: ${XiaomiCrypto.toHex(session.encKey)}")
                    appendLine("• Session Dec Key: ${XiaomiCrypto.toHex(session.decKey)}")
                    appendLine("• Phone Nonce: ${XiaomiCrypto.toHex(session.phoneNonce)}")
                    appendLine("• Watch Nonce: ${XiaomiCrypto.toHex(session.watchNonce)}")
                    appendLine("• Enc Nonce Counter: ${XiaomiCrypto.toHex(session.encNonce)}")
                    appendLine("• Dec Nonce Counter: ${XiaomiCrypto.toHex(session.decNonce)}")
                } else {
                    // The Gen2 branch has no session keys to print, so it shows the paired
                    // device's stored key instead.
                    val encKey = connDev.pairedDevice?.encryptKey ?: "Используется"
                    appendLine("• Master AES Key: $encKey")
                    appendLine("• Протокол: Gen 2 BLE GATT (TX: 0x0002, RX: 0x0003)")
                }
            } else if (connDev != null) {
                appendLine("• Статус: Транспорт подключен (${connDev.name}), шифрованная сессия устанавливается")
            } else {
                appendLine("• Статус: В данный момент Bluetooth сессия не активна")
            }
            appendLine()

            appendLine("[ 4. РЕЖИМ РАЗРАБОТЧИКА EPEIUS ]")
            appendLine("• Режим разработчика: ${if (devMode) "АКТИВЕН" else "Отключен"}")
            appendLine("• Device UUID: $devUuid")
            if (devUser.isNotEmpty()) {
                appendLine("• Разработчик: $devUser")
            }
            if (devKey.isNotEmpty()) {
                appendLine("• Dev API Key: $devKey")
            }
            if (!activeMac.isNullOrEmpty()) {
                appendLine("• Активный MAC часов: $activeMac")
            }
            appendLine("==================================================")
        }
    }

    fun copyAllKeysToClipboard(context: Context) {
        // Builds the same report as exportAllKeysAndTokens and puts it on the clipboard as plain
        // text.
        val text = exportAllKeysAndTokens()
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Epeius All Keys & Tokens", text)
        cm.setPrimaryClip(clip)
    }

    fun shareAllKeys(context: Context) {
        // Sends the report through a chooser with a subject line. Unlike shareTelemetry, a failure
        // to start the activity is not caught here.
        val text = exportAllKeysAndTokens()
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "EPEIUS: Дамп ключей и токенов")
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, "Экспорт ключей и токенов EPEIUS")
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(shareIntent)
    }

    fun onLoginSuccess(token: MiAccountToken, devices: List<PairedDevice>) {
        // An empty device list from login keeps the devices already saved instead of clearing
        // them.
        storage.saveToken(token)
        _accountToken.value = token
        if (devices.isNotEmpty()) {
            storage.saveDevices(devices)
            _pairedDevices.value = devices
        }
        _isLoginDialogVisible.value = false
        // The catalog is reloaded and auto-connect attempted with the new account and devices; the
        // login dialog is already closed at this point.
        refreshServerData()
        checkAutoConnect()
    }

    fun refreshDevicesFromCloud(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // Without a token it returns before launching and never calls onResult. The token is a var
        // so that a refreshed token can replace it.
        var token = _accountToken.value ?: return
        viewModelScope.launch {
            try {
                // Если ssecurity пустой — пробуем восстановить из куки
                if (token.ssecurity.isEmpty()) {
                    // A failed exchange is ignored; the device request below still runs with the
                    // old token.
                    cloudService.exchangeCookiesForToken("", region = token.region)
                        .onSuccess { refreshed ->
                            if (refreshed.ssecurity.isNotEmpty()) {
                                storage.saveToken(refreshed)
                                _accountToken.value = refreshed
                                token = refreshed
                            }
                        }
                    // Если ssecurity всё ещё пустой после попытки обмена — продолжаем с текущим токеном
                }

                // A successful answer replaces the saved device list, even with an empty one. A
                // failed Result shows an error and reports it; a thrown exception is only passed
                // to onResult.
                cloudService.fetchDeviceList(token, token.region)
                    .onSuccess { devices ->
                        storage.saveDevices(devices)
                        _pairedDevices.value = devices
                        onResult(true, "Загружено устройств: ${devices.size}")
                    }
                    .onFailure { err ->
                        val errMsg = err.message ?: "Ошибка запроса к облаку"
                        showError(errMsg)
                        onResult(false, errMsg)
                    }
            } catch (e: Exception) {
                onResult(false, "Сетевая Ошибка при загрузке устройств: ${e.message}")
            }
        }
    }

    fun updateSsecurity(newSsecurity: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // Does nothing without a signed-in account. The value is trimmed and saved before devices
        // are reloaded, so refreshDevicesFromCloud skips its exchange step unless the new value is
        // blank.
        val currentToken = _accountToken.value ?: return
        val updatedToken = currentToken.copy(ssecurity = newSsecurity.trim())
        storage.saveToken(updatedToken)
        _accountToken.value = updatedToken
        refreshDevicesFromCloud(onResult)
    }

    fun logout() {
        // Clears the account, devices and active MAC in storage and in memory, then drops the BLE
        // link and the WebView cookies. Errors from the cookie store are ignored.
        storage.clearToken()
        storage.clearDevices()
        storage.setActiveDeviceMac("")
        _activeDeviceMac.value = ""
        _accountToken.value = null
        _pairedDevices.value = emptyList()
        bleManager.disconnect()
        try {
            CookieManager.getInstance().removeAllCookies(null)
        } catch (_: Exception) {
        }
    }

    // Delete a cached watch face locally from storage & memory flow
    fun removeCachedWatchface(item: ServerWatchfaceItem) {
        // Removes the face from storage, then reloads the list from storage instead of filtering
        // it in memory.
        storage.removeDownloadedFace(item.id)
        _cachedServerFaces.value = storage.getDownloadedFaces()
    }

    /** Обновить список установленных на часах циферблатов */
    fun refreshWatchInstalledFaces() {
        // While disconnected, a list read earlier is kept and no request is made. With an empty
        // list the request runs anyway.
        val bleConnected = bleManager.connectedDevice.value != null
        if (!bleConnected && _watchInstalledFaces.value.isNotEmpty()) return

        viewModelScope.launch {
            _isLoadingWatchFaces.value = true
            try {
                val parsed = bleManager.getInstalledWatchfaces()
                // An empty answer never clears a list already loaded. Each face that is read also
                // gets its regular preview requested.
                if (parsed.isNotEmpty()) {
                    _watchInstalledFaces.value = parsed
                    AppLogger.i("ViewModel", "Считано циферблатов с часов: ${parsed.size}")
                    // Сразу запрашиваем preview для каждого
                    parsed.forEach { loadPreview(it.id, isAod = false) }
                } else if (_watchInstalledFaces.value.isEmpty()) {
                    _watchInstalledFaces.value = emptyList()
                }
            } catch (e: Exception) {
                AppLogger.w("ViewModel", "Ошибка запроса циферблатов с часов: ${e.message}")
            } finally {
                _isLoadingWatchFaces.value = false
            }
        }
    }

    /** Обновить статус часов */
    fun refreshWatchStatus() {
        viewModelScope.launch {
            bleManager.refreshWatchStatus()
        }
    }

    /** Активировать циферблат на часах (optimistic state update) */
    fun applyWatchfaceOnWatch(watchfaceId: String) {
        // Optimistic update: the chosen face is marked current before the request, and currentList
        // is kept so a failure or exception can restore it.
        viewModelScope.launch {
            _isLoadingWatchFaces.value = true
            val currentList = _watchInstalledFaces.value
            _watchInstalledFaces.value = currentList.map { face ->
                face.copy(isCurrent = face.id == watchfaceId)
            }
            try {
                val success = bleManager.setCurrentWatchface(watchfaceId)
                if (success) {
                    _activeErrorMessage.value = "Циферблат '$watchfaceId' активирован на часах"
                    // Состояние уже изменено, проверяем его повторным запросом
                    delay(1200)
                    val parsedFresh = bleManager.getInstalledWatchfaces()
                    if (parsedFresh.isNotEmpty()) {
                        _watchInstalledFaces.value = parsedFresh
                    }
                } else {
                    _activeErrorMessage.value = "Не удалось переключить циферблат на часах"
                    _watchInstalledFaces.value = currentList
                }
            } catch (e: Exception) {
                _activeErrorMessage.value = "Ошибка: ${e.message}"
                _watchInstalledFaces.value = currentList
            } finally {
                _isLoadingWatchFaces.value = false
            }
        }
    }

    /**
     * Same pattern as applyWatchfaceOnWatch: the face disappears at once, the old list comes back
     * on failure, and a successful delete is checked with a fresh read after 1200 ms.
     */
    fun deleteWatchfaceFromWatch(watchfaceId: String) {
        viewModelScope.launch {
            _isLoadingWatchFaces.value = true
            // Remove the face from the list right away; the old list is restored on failure
            val currentList = _watchInstalledFaces.value
            _watchInstalledFaces.value = currentList.filter { it.id != watchfaceId }
            try {
                val ok = bleManager.deleteWatchfaceFromWatch(watchfaceId)
                if (ok) {
                    _activeErrorMessage.value = "Циферблат удален из памяти часов"
                    delay(1200)
                    val faces = bleManager.getInstalledWatchfaces()
                    if (faces.isNotEmpty()) _watchInstalledFaces.value = faces
                } else {
                    _activeErrorMessage.value = "Не удалось удалить циферблат с часов"
                    _watchInstalledFaces.value = currentList
                }
            } catch (e: Exception) {
                _activeErrorMessage.value = "Ошибка удаления: ${e.message}"
                _watchInstalledFaces.value = currentList
            } finally {
                _isLoadingWatchFaces.value = false
            }
        }
    }

    fun addManualDevice(name: String, mac: String, authKey: String) {
        // Fills in a default name when none is given and sets the model to "custom". The MAC is
        // trimmed and uppercased so later case-insensitive matches work.
        val device = PairedDevice(
            name = name.ifEmpty { "Redmi Watch 5" },
            model = "custom",
            mac = mac.trim().uppercase(),
            encryptKey = authKey.trim()
        )
        storage.addDevice(device)
        // Reloads from storage after adding, so the list shows what storage kept.
        _pairedDevices.value = storage.getDevices()
    }

    fun startBleScan() {
        // Passes the current paired devices along with the scan request.
        bleManager.startScan(_pairedDevices.value)
    }

    fun stopBleScan() {
        bleManager.stopScan()
    }

    fun connectDevice(bleDevice: BleWatchDevice, onResult: (Boolean) -> Unit = {}) {
        // The result callback may arrive on any thread, so the state changes run on Main. On
        // success the paired record's name is preferred over the advertised one when choosing the
        // model. onResult is called in both cases.
        bleManager.connectDevice(bleDevice, false) { success ->
            viewModelScope.launch(Dispatchers.Main) {
                if (success) {
                    storage.setActiveDeviceMac(bleDevice.mac)
                    _activeDeviceMac.value = bleDevice.mac
                    val name = bleDevice.pairedDevice?.name ?: bleDevice.name
                    val model = bleDevice.pairedDevice?.model
                    autoDetectAndSelectModel(name, model)
                } else {
                    showError("Не удалось подключиться к ${bleDevice.name} (${bleDevice.mac}). Закройте Mi Fitness.")
                }
                onResult(success)
            }
        }
    }

    /**
     * Подключается к спаренному устройству ТОЛЬКО по GATT (BLE).
     */
    fun connectGattPairedDevice(dev: PairedDevice, onResult: (Boolean) -> Unit = {}) {
        AppLogger.i("ViewModel", "connectGattPairedDevice called with ${dev.name} (${dev.mac}) [GATT ONLY]")
        // Unlike connectPairedDevice, the active MAC changes only after the GATT connection
        // succeeds.
        val btDev = bleManager.getBluetoothDevice(dev.mac)
        if (btDev == null) {
            AppLogger.w("ViewModel", "getBluetoothDevice(${dev.mac}) returned null!")
            onResult(false)
            return
        }
        val bleWatch = BleWatchDevice(btDev, dev.name, dev.mac, 0, dev)
        bleManager.connectDevice(bleWatch, forceGatt = true) { success ->
            viewModelScope.launch(Dispatchers.Main) {
                if (success) {
                    storage.setActiveDeviceMac(bleWatch.mac)
                    _activeDeviceMac.value = bleWatch.mac
                    autoDetectAndSelectModel(dev.name, dev.model)
                } else {
                    showError("BLE GATT подключение не удалось к ${dev.name}.")
                }
                onResult(success)
            }
        }
    }

    /**
     * Подключается к спаренному устройству через стандартный flow connectDevice,
     * предварительно делая его активным.
     */
    fun connectPairedDevice(dev: PairedDevice, onResult: (Boolean) -> Unit = {}) {
        // The active MAC is saved before the attempt, so the device stays active even when
        // getBluetoothDevice returns null or the connection fails.
        storage.setActiveDeviceMac(dev.mac)
        _activeDeviceMac.value = dev.mac
        AppLogger.i("ViewModel", "connectPairedDevice called with ${dev.name} (${dev.mac})")
        val btDev = bleManager.getBluetoothDevice(dev.mac)
        if (btDev == null) {
            AppLogger.w("ViewModel", "getBluetoothDevice(${dev.mac}) returned null!")
            onResult(false)
            return
        }
        val bleWatch = BleWatchDevice(btDev, dev.name, dev.mac, 0, dev)
        connectDevice(bleWatch, onResult)
    }

    fun disconnectDevice() {
        bleManager.disconnect()
    }

    fun onAppForegrounded() {
        // Tells the manager the app is visible, then starts install-queue polling; the poller
        // returns at once if a loop is already running.
        bleManager.setAppInForeground(true)
        startPendingInstallPolling()
    }

    fun onAppBackgrounded() {
        bleManager.setAppInForeground(false)
        // Cancelling stops the loop during its delay or a suspending request. It is restarted on
        // the next foreground call.
        pendingInstallJob?.cancel()
        pendingInstallJob = null
    }

    fun setWatchface(meta: WatchfaceMeta) {
        _selectedWatchface.value = meta
    }

    fun inspectLocalPackage(context: Context, uri: Uri) {
        // The inspecting flag is cleared after either result, and the previous inspection result
        // is kept when a new one fails.
        viewModelScope.launch {
            _isInspecting.value = true
            WatchfaceInspector.inspectUri(context, uri)
                .onSuccess { _inspectedPackage.value = it }
                .onFailure { showError("Не удалось проанализировать файл: ${it.message}") }
            _isInspecting.value = false
        }
    }

    fun installInspectedPackage(pkg: InspectedWatchfacePackage) {
        // Builds the meta from the package's name, id, size and raw bytes, then takes the same
        // route as a server install with AUTO mode.
        val meta = WatchfaceMeta(pkg.fileName, pkg.watchfaceId, pkg.sizeBytes, pkg.rawBytes)
        _selectedWatchface.value = meta
        _isInstallModalVisible.value = true
        _activeErrorMessage.value = null
        proceedWithInstall(WatchfaceInstallMode.AUTO, meta)
    }

    private fun startPendingInstallPolling() {
        // Returns when a loop is already active, so repeated foreground calls never start a second
        // poller.
        if (pendingInstallJob?.isActive == true) return
        
        pendingInstallJob = viewModelScope.launch {
            // Runs until cancelled. Every 15 seconds it asks the server for a queued face if a
            // developer key is set and no install modal is open, then downloads and installs it.
            while (true) {
                val devKey = storage.getDevApiKey()
                // Проверяем очередь, только если юзер не занят другой установкой
                if (devKey.isNotEmpty() && !_isInstallModalVisible.value) {
                    // getOrNull turns any request failure into null, so a network error simply
                    // waits for the next round.
                    val pendingItem = apiClient.checkPendingInstall(devKey).getOrNull()
                    
                    if (pendingItem != null) {
                        AppLogger.i("ViewModel", "OpenAPI pending install found: ${pendingItem.title} (${pendingItem.id})")
                        
                        // Сразу показываем окно установки
                        _isInstallModalVisible.value = true
                        _activeErrorMessage.value = null

                        // Скачиваем и расшифровываем
                        apiClient.downloadAndDecryptWatchface(pendingItem)
                            .onSuccess { meta ->
                                _selectedWatchface.value = meta
                                _cachedServerFaces.value = storage.getDownloadedFaces() // Обновляем список галереи
                                // Тут же запускаем прошивку
                                proceedWithInstall(WatchfaceInstallMode.AUTO, meta)
                            }
                            .onFailure { e ->
                                _isInstallModalVisible.value = false
                                showError("Ошибка автоустановки: ${e.message}")
                            }
                    }
                }
                delay(15_000) // Пауза 15 секунд между проверками очереди
            }
        }
    }

    /**
     * A one-time version of the poller. It does not check whether the install modal is open, and
     * it reports each outcome as text through onResult.
     */
    fun triggerPendingInstallCheck(onResult: (String) -> Unit = {}) {
        viewModelScope.launch {
            val devKey = storage.getDevApiKey()
            if (devKey.isEmpty()) {
                onResult("Ключ разработчика не задан")
                return@launch
            }

            val pendingItem = apiClient.checkPendingInstall(devKey).getOrNull()
            if (pendingItem != null) {
                AppLogger.i("ViewModel", "OpenAPI manual check found: ${pendingItem.title} (${pendingItem.id})")
                
                _isInstallModalVisible.value = true
                _activeErrorMessage.value = null
                
                apiClient.downloadAndDecryptWatchface(pendingItem)
                    .onSuccess { meta ->
                        _selectedWatchface.value = meta
                        _cachedServerFaces.value = storage.getDownloadedFaces() // Обновляем список галереи
                        proceedWithInstall(WatchfaceInstallMode.AUTO, meta)
                        onResult("Запуск установки: ${pendingItem.title}")
                    }
                    .onFailure { e ->
                        _isInstallModalVisible.value = false
                        onResult("Ошибка загрузки: ${e.message}")
                    }
            } else {
                onResult("Очередь автоустановки пуста")
            }
        }
    }

    /**
     * Deletes images and APKs in the cache root, everything in the updates folder, and .img files
     * in previews, counting each delete that succeeds. For example, 3 .png files plus one update
     * file give a count of 4. Errors stop the sweep, and the count so far is reported on Main.
     */
    fun clearPreviewCache(onDone: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            var deletedCount = 0
            try {
                val cacheDir = getApplication<Application>().cacheDir
                
                // 1. Очищаем превью и APK в корне cacheDir
                cacheDir.listFiles()?.forEach { file ->
                    if (file.isFile && (file.name.endsWith(".png") || file.name.endsWith(".jpg") || file.name.endsWith(".apk"))) {
                        if (file.delete()) deletedCount++
                    }
                }
                
                // 2. Очищаем папку обновлений приложения
                val updatesDir = File(cacheDir, "updates")
                if (updatesDir.exists()) {
                    updatesDir.listFiles()?.forEach { file ->
                        if (file.delete()) deletedCount++
                    }
                }

                // 3. Превью циферблатов, которые кэширует fetchPreviewBitmap
                File(cacheDir, "previews").listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(".img") && file.delete()) deletedCount++
                }
            } catch (e: Exception) { }
            withContext(Dispatchers.Main) {
                onDone(
                    if (deletedCount > 0) "Очищено файлов кэша: $deletedCount"
                    else "Кэш уже чист",
                )
            }
        }
    }

    /**
     * Writes the extracted resource.bin to the chosen target Uri. Only the callbacks switch to
     * Main; the write runs on the caller's dispatcher.
     */
    private suspend fun exportResourceBin(
        context: Context,
        targetUri: Uri,
        binBytes: ByteArray,
        onResult: (String) -> Unit
    ) {
        // A null output stream is turned into an exception by error() and reported through the
        // same catch as write errors.
        try {
            context.contentResolver.openOutputStream(targetUri)?.use { output ->
                output.write(binBytes)
                output.flush()
            } ?: error("openOutputStream вернул null")
            withContext(Dispatchers.Main) {
                // Size is shown in whole kilobytes by integer division, so 1500 bytes shows as 1.
                onResult("Экспортировано (${binBytes.size / 1024} КБ)")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { onResult("Ошибка экспорта: ${e.message}") }
        }
    }

    fun exportInspectedResourceBin(
        context: Context, pkg: InspectedWatchfacePackage, targetUri: Uri,
        onResult: (String) -> Unit
    ) {
        // A missing or empty resource.bin is reported at once on the caller's thread, without
        // starting a coroutine.
        val bin = pkg.resourceBinBytes
        if (bin == null || bin.isEmpty()) { onResult("resource.bin не найден в архиве"); return }
        // Writing to the content resolver blocks, so it runs on IO; onResult is called back on
        // Main.
        viewModelScope.launch(Dispatchers.IO) {
            exportResourceBin(context, targetUri, bin, onResult)
        }
    }

    /** Uploads the inspected package to the server using the developer API key. */
    fun uploadInspectedToCloud(
        pkg: InspectedWatchfacePackage, title: String, targetModel: String,
        isTest: Boolean, autoInstall: Boolean, onResult: (Boolean, String) -> Unit
    ) {
        // A blank key fails at once without a request. The upload flag is cleared before either
        // callback, so the UI is idle again when onResult runs.
        val apiKey = storage.getDevApiKey()
        if (apiKey.isBlank()) { onResult(false, "API ключ не найден в Настройках"); return }
        viewModelScope.launch {
            _isUploadingToCloud.value = true
            val res = apiClient.uploadWatchfaceToOpenApi(
                apiKey, pkg.fileName, pkg.rawBytes, title, targetModel, isTest, autoInstall
            )
            _isUploadingToCloud.value = false
            // A successful upload reloads server data so new faces can appear, and reports the
            // first 8 characters of the returned id.
            res.onSuccess { id -> refreshServerData(); onResult(true, "Загружено на сервер (ID: ${id.take(8)})") }
            res.exceptionOrNull()?.let { e -> onResult(false, "Ошибка загрузки: ${e.message}") }
        }
    }

    /**
     * Initiates the installation/push process.
     */
    fun startInstallWatchface(mode: WatchfaceInstallMode = WatchfaceInstallMode.AUTO) {
        // Needs a face selected earlier by one of the selection paths; otherwise it only shows an
        // error.
        val watchface = _selectedWatchface.value
        if (watchface == null) {
            showError("Сначала выберите циферблат из списка!")
            return
        }

        // 1. Show loading Process Modal instantly
        _isInstallModalVisible.value = true
        _activeErrorMessage.value = null

        proceedWithInstall(mode, watchface)
    }

    /**
     * Chooses the install mode, picks the paired watch to install to, makes it active, then
     * installs right away if that watch is connected with session keys, or connects first.
     */
    private fun proceedWithInstall(mode: WatchfaceInstallMode, watchface: WatchfaceMeta) {
        // Models outside this list don't support .mwz directly, so AUTO mode is forced to RESOURCE_BIN.
        val mwzSupportedModels = setOf("rw5", "rw6", "s3", "s4", "s5", "9pro", "10pro", "mb9", "mb10", "mb11")
        var safeMode = mode
        val effectiveModelId = effectiveUserWatch.value.id.lowercase()
        // Only AUTO is rewritten. For example, a model id outside the set with AUTO becomes
        // RESOURCE_BIN, while any explicitly requested mode passes through unchanged. The check
        // uses the cached effective watch, not a fresh lookup.
        if (mode == WatchfaceInstallMode.AUTO && !mwzSupportedModels.contains(effectiveModelId)) {
            AppLogger.i("ViewModel", "Model '$effectiveModelId' does not support .mwz directly; forcing RESOURCE_BIN mode")
            safeMode = WatchfaceInstallMode.RESOURCE_BIN
        }
        AppLogger.i("ViewModel", "proceedWithInstall: target face=${watchface.fileName}, mode=$safeMode (requested=$mode)")

        // 2. Determine target face model to connect to the correct watch
        val targetItem = _cachedServerFaces.value.find { it.id == watchface.watchfaceId || it.watchface_id == watchface.watchfaceId }
        // Uses the target model of the matching cached server face when it is not blank. Local
        // files and inspected packages usually have no cached entry, so they fall back to the
        // selected model.
        val targetModelId = targetItem?.target_model?.takeIf { it.isNotBlank() } ?: _selectedWatchModel.value.id

        // 3. Find target watch by target model
        val pairedForModel = _pairedDevices.value.find { device ->
            val w = SupportedWatches.findMatching(device.name, device.model)
            // A device whose name matches no supported watch yields null here, and that never
            // equals the target model, so such devices are skipped.
            w?.id.equals(targetModelId, ignoreCase = true)
        }

        val activeMac = storage.getActiveDeviceMac()
        // If no paired watch has the target model, the active device is used, then the first
        // paired device.
        val tgtDev = pairedForModel ?: _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) } ?: _pairedDevices.value.firstOrNull()

        if (tgtDev == null) {
            showError("Часы не обнаружены! Авторизуйтесь или добавьте часы на вкладке 'НАСТРОЙКИ'.")
            return
        }

        // Store as the last active watch
        storage.setActiveDeviceMac(tgtDev.mac)
        _activeDeviceMac.value = tgtDev.mac

        // Auto-select the model of the target watch
        autoDetectAndSelectModel(tgtDev.name, tgtDev.model)

        val connDev = bleManager.connectedDevice.value
        // All three must hold: a live connection, the same MAC as the target, and session keys. A
        // connected target without session keys goes through a fresh connect.
        val isTargetConnected = bleManager.isConnected() && connDev?.mac?.equals(tgtDev.mac, ignoreCase = true) == true && bleManager.getSessionKeys() != null

        if (isTargetConnected) {
            AppLogger.i("ViewModel", "Target watch ${tgtDev.name} (${tgtDev.mac}) already connected and authenticated, proceeding directly.")
            doInstall(safeMode, watchface)
            return
        }

        // Disconnect current active device if it's different from target device
        if (bleManager.isConnected() && connDev?.mac != null && !connDev.mac.equals(tgtDev.mac, ignoreCase = true)) {
            AppLogger.i("ViewModel", "Disconnecting previous device ${connDev.mac} to connect to target device ${tgtDev.mac}")
            bleManager.disconnect()
        }

        // Connect to target watch, then push
        bleManager.updateInstallProgress(
            InstallProgress(
                progress = 0.08f,
                statusText = "Подключение к ${tgtDev.name.trim()}...",
                isRunning = true,
                stage = InstallStage.CONNECTING
            )
        )

        // The install starts only from the success callback. A failed connection shows an error,
        // and the install is dropped.
        connectPairedDevice(tgtDev) { connected ->
            if (connected) {
                doInstall(safeMode, watchface)
            } else {
                showError("Не удалось подключиться к ${tgtDev.name}. Проверьте Mi Fitness.")
            }
        }
    }

    /**
     * The install key is chosen by priority: first the connected device's paired key, then the
     * saved device with the active MAC, then the first saved device. Blank keys are skipped at
     * each step, and an empty string is passed if none is found.
     */
    private fun doInstall(mode: WatchfaceInstallMode, watchface: WatchfaceMeta) {
        val activeDev = connectedDevice.value
        val activeMac = activeDev?.mac ?: storage.getActiveDeviceMac()
        // Ключ шифрования: сначала активного устройства, затем сохранённого с тем же MAC,
        // затем первого сохранённого; иначе пустая строка
        val authKey = activeDev?.pairedDevice?.encryptKey?.takeIf { it.isNotBlank() }
            ?: _pairedDevices.value.firstOrNull { it.mac.equals(activeMac, ignoreCase = true) }
                ?.encryptKey?.takeIf { it.isNotBlank() }
            ?: _pairedDevices.value.firstOrNull()?.encryptKey?.takeIf { it.isNotBlank() }
            ?: ""

        viewModelScope.launch {
            try {
                // The per-chunk progress callback is empty; progress reaches the UI through the
                // manager's installProgress flow.
                val result = bleManager.installWatchface(watchface.fileBytes, watchface.watchfaceId, authKey, mode) { }
                if (result.isFailure) {
                    val err = result.exceptionOrNull()
                    val msg = err?.message ?: "Неизвестная ошибка установки"
                    AppLogger.e("ViewModel", "installWatchface failed: $msg", err)
                    showError("Ошибка установки: $msg")
                } else {
                    AppLogger.i("ViewModel", "installWatchface succeeded: ${watchface.fileName}")
                    // On success the installed list is read from the watch again, so the new face
                    // shows up as installed.
                    refreshWatchInstalledFaces()
                }
            } catch (t: Throwable) {
                AppLogger.e("ViewModel", "installWatchface unexpected exception: ${t.message}", t)
                showError("Критическая ошибка: ${t.message}")
            }
        }
    }

    /**
     * ── Обновление приложения ────────────────────────────────────────
     */

    fun checkForAppUpdates(silent: Boolean = true) {
        // Compares the server version_code with the installed one. Only a strictly higher code
        // stores the update and opens the dialog; for example, server 42 against installed 41
        // shows it. With silent set, the up-to-date and check-failed messages are skipped.
        viewModelScope.launch {
            try {
                val res = apiClient.checkAppVersion()
                if (res.isSuccess) {
                    val info = res.getOrNull()
                    if (info != null) {
                        val currentCode = getAppVersionCode()
                        if (info.version_code > currentCode) {
                            AppLogger.i("ViewModel", "New version detected: v${info.version_name} (code ${info.version_code}) vs current code $currentCode")
                            _availableUpdate.value = info
                            _isUpdateDialogVisible.value = true
                        } else {
                            // No update
                            if (!silent) {
                                showError("У вас установлена актуальная версия приложения (v${info.version_name})")
                            }
                        }
                    }
                } else {
                    if (!silent) {
                        showError("Не удалось проверить обновления: ${res.exceptionOrNull()?.message}")
                    }
                }
            } catch (e: Exception) {
                AppLogger.e("ViewModel", "checkForAppUpdates exception: ${e.message}")
            }
        }
    }

    fun getAppVersionName(): String {
        return try {
            val app = getApplication<Application>()
            // Android 13 and later use the PackageInfoFlags overload; older versions use the int
            // overload. A missing or failed lookup returns the fixed fallback name.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.packageManager.getPackageInfo(app.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                app.packageManager.getPackageInfo(app.packageName, 0)
            }
            pInfo?.versionName ?: "2.4.9"
        } catch (e: Exception) {
            "2.4.9"
        }
    }

    /**
     * longVersionCode is used from Android 9 on. If the lookup fails the result is 1, so any
     * server code above 1 counts as an update.
     */
    fun getAppVersionCode(): Long {
        return try {
            val app = getApplication<Application>()
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.packageManager.getPackageInfo(app.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                app.packageManager.getPackageInfo(app.packageName, 0)
            }
            if (pInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    pInfo.versionCode.toLong()
                }
            } else {
                1L
            }
        } catch (e: Exception) {
            1L
        }
    }

    fun startUpdateDownload(context: android.content.Context) {
        // Returns without an update on offer or while a download is already running, so two taps
        // cannot start two downloads.
        val update = _availableUpdate.value ?: return
        if (_isDownloadingUpdate.value) return

        _isDownloadingUpdate.value = true
        _updateDownloadProgress.value = 0f

        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val updateDir = java.io.File(app.cacheDir, "updates")
                if (!updateDir.exists()) {
                    updateDir.mkdirs()
                }
                val targetApk = java.io.File(updateDir, "epeius-update-v${update.version_name}.apk")
                // version_name becomes part of the file name. If resolving the path lands outside
                // the updates folder, for example because the name contains "../", the download is
                // refused.
                if (targetApk.canonicalFile.parentFile != updateDir.canonicalFile) {
                    throw java.io.IOException("Недопустимое имя файла обновления")
                }

                val res = apiClient.downloadApk(update.apk_url, targetApk) { progress ->
                    _updateDownloadProgress.value = progress
                }

                // Success needs both a successful Result and the file on disk before the dialog
                // closes and the installer is started.
                if (res.isSuccess && targetApk.exists()) {
                    _isDownloadingUpdate.value = false
                    _isUpdateDialogVisible.value = false
                    installDownloadedApk(context, targetApk)
                } else {
                    _isDownloadingUpdate.value = false
                    showError("Ошибка загрузки обновления: ${res.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                _isDownloadingUpdate.value = false
                AppLogger.e("ViewModel", "startUpdateDownload error: ${e.message}")
                showError("Сбой при обновлении: ${e.message}")
            }
        }
    }

    fun dismissUpdateDialog() {
        // While a download is running the dialog cannot be dismissed, so the progress stays on
        // screen.
        if (!_isDownloadingUpdate.value) {
            _isUpdateDialogVisible.value = false
        }
    }

    private fun installDownloadedApk(context: android.content.Context, apkFile: java.io.File) {
        try {
            val app = getApplication<Application>()
            // The authority must match a FileProvider declared for this package. The content Uri
            // plus FLAG_GRANT_READ_URI_PERMISSION let the system installer read a file from the
            // app's private cache.
            val contentUri = androidx.core.content.FileProvider.getUriForFile(
                app,
                "${app.packageName}.fileprovider",
                apkFile
            )
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e("ViewModel", "installDownloadedApk failed: ${e.message}")
            showError("Не удалось запустить установщик: ${e.message}")
        }
    }
}
