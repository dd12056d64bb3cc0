package online.dm27.epeius.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.dm27.epeius.data.logging.AppLogger

fun MainScreenViewModel.setCategoryFilter(categoryId: String?) {
        // Choosing the current category again returns early, so no duplicate request is made.
        if (_currentCategoryId.value == categoryId) return
        // The id is stored before the request, so it stays changed even if the fetch fails.
        _currentCategoryId.value = categoryId
        viewModelScope.launch {
            _serverLoading.value = true
            serverRepo.fetchWatchfaces(
                categoryId = categoryId,
                sort = "popular",
                perPage = 30,
                page = 1
            ).onSuccess { page ->
                _popularWatchfaces.value = page.items
                // Both lists hold the same page. Only the new list is re-sorted by created_at,
                // newest first.
                _newWatchfaces.value = page.items.sortedByDescending { it.created_at }
                AppLogger.i("ViewModel", "Category filter '$categoryId': ${page.items.size}")
            }.onFailure { e ->
                AppLogger.w("ViewModel", "Category filter error: ${e.message}")
            }
            _serverLoading.value = false
        }
    }
