package online.dm27.epeius.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.dm27.epeius.data.logging.AppLogger

fun MainScreenViewModel.searchCatalog(query: String) {
        viewModelScope.launch {
            _serverLoading.value = true
            serverRepo.fetchWatchfaces(
                categoryId = _currentCategoryId.value,
                sort = "popular",
                search = query.ifEmpty { null },
                perPage = 30,
                page = 1
            ).onSuccess { page ->
                _popularWatchfaces.value = page.items
                // Both lists come from one response. The popular list keeps server order, and the
                // new list is the same page sorted newest first.
                _newWatchfaces.value = page.items.sortedByDescending { it.created_at }
                AppLogger.i("ViewModel", "Search '$query': ${page.items.size} items")
            }.onFailure { e ->
                AppLogger.w("ViewModel", "Search error: ${e.message}")
            }
            // Cleared whether the request succeeded or failed.
            _serverLoading.value = false
        }
    }
