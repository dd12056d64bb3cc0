package online.dm27.epeius.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.WatchCompatibility

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must be assigned before either method runs.
     */
    private lateinit var apiClient: EpeiusApiClient
    private lateinit var _catalogWatchfaces: MutableStateFlow<List<ServerWatchfaceItem>>
    private lateinit var _activeCategoryFilter: MutableStateFlow<String>

    // ========== Filtering ==========

    fun setCategoryFilter(category: String) {
        _activeCategoryFilter.value = category
        viewModelScope.launch {
            // Aggregate results across all model IDs compatible with the
            // user's watch, dropping duplicates by id.
            val currentModel = getEffectiveUserWatch().id
            val models = WatchCompatibility.getCompatibleWatchfaceModels(currentModel)
            val merged = mutableListOf<ServerWatchfaceItem>()
            for (model in models) {
                // A failed request for one model is skipped, so the list holds only what succeeded
                // and becomes empty if every model fails.
                apiClient.getCatalog(category = category, model = model)
                    .getOrNull()
                    ?.let { merged.addAll(it) }
            }
            // distinctBy keeps the first copy, taken from the earliest model in compatibility
            // order; the result is then ordered by downloads, highest first.
            _catalogWatchfaces.value = merged
                .distinctBy { it.id }
                .sortedByDescending { it.downloads }
        }
    }

    // ========== Search ==========

    fun searchCatalog(query: String) {
        viewModelScope.launch {
            val currentModel = getEffectiveUserWatch().id
            val models = WatchCompatibility.getCompatibleWatchfaceModels(currentModel)
            val merged = mutableListOf<ServerWatchfaceItem>()
            for (model in models) {
                // Reads the filter when this coroutine runs, so a search uses the category set
                // last.
                apiClient.getCatalog(search = query, category = _activeCategoryFilter.value, model = model)
                    .getOrNull()
                    ?.let { merged.addAll(it) }
            }
            _catalogWatchfaces.value = merged
                .distinctBy { it.id }
                .sortedByDescending { it.downloads }
        }
    }

}
