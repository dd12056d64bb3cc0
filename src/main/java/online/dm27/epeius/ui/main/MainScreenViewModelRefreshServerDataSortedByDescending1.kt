package online.dm27.epeius.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.dm27.epeius.data.logging.AppLogger

/**
 * The three requests run one after another in one coroutine. Each failure is only logged, so later
 * requests still run and the loading flag is cleared at the end.
 */
fun MainScreenViewModel.refreshServerData() {
        viewModelScope.launch {
            _serverLoading.value = true
            serverRepo.fetchAllCategories()
                .onSuccess { list ->
                    _serverCategories.value = list.filter { it.is_active }.sortedBy { it.sort_order }
                    AppLogger.i("ViewModel", "Server categories: ${_serverCategories.value.size}")
                }
                .onFailure { e -> AppLogger.w("ViewModel", "Server categories error: ${e.message}") }

            // Only the first page of up to 30 items is loaded, then reordered locally by download
            // count, highest first.
            serverRepo.fetchWatchfaces(
                categoryId = _currentCategoryId.value,
                sort = "popular",
                perPage = 30,
                page = 1
            ).onSuccess { page ->
                _popularWatchfaces.value = page.items.sortedByDescending { it.downloads_count }
                AppLogger.i("ViewModel", "Popular loaded: ${page.items.size}")
            }.onFailure { e ->
                AppLogger.w("ViewModel", "Popular error: ${e.message}")
            }

            // This uses the same query as above. Only the local order differs, with the newest
            // created_at first.
            serverRepo.fetchWatchfaces(
                categoryId = _currentCategoryId.value,
                sort = "popular",
                perPage = 30,
                page = 1
            ).onSuccess { page ->
                _newWatchfaces.value = page.items.sortedByDescending { it.created_at }
                AppLogger.i("ViewModel", "New loaded: ${page.items.size}")
            }.onFailure { e ->
                AppLogger.w("ViewModel", "New error: ${e.message}")
            }

            _serverLoading.value = false
        }
    }
