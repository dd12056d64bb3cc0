package online.dm27.epeius.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.ble.MiWearProtocol
import online.dm27.epeius.data.logging.AppLogger

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    /** Список циферблатов, зарегистрированных на самих часах (по Bluetooth) */
    private val _watchInstalledFaces = MutableStateFlow<List<MiWearProtocol.ParsedInstalledFace>>(emptyList())
    private val _isLoadingWatchFaces = MutableStateFlow(false)

    /** Уведомления об ошибках/статусах операций */
    private val _activeErrorMessage = MutableStateFlow<String?>(null)

    /** Обновить список установленных на часах циферблатов */
    fun refreshWatchInstalledFaces() {
        val bleConnected = bleManager.connectedDevice.value != null
        // With no device connected, an already loaded list is kept as is; only an empty list still
        // triggers a request.
        if (!bleConnected && _watchInstalledFaces.value.isNotEmpty()) return

        viewModelScope.launch {
            _isLoadingWatchFaces.value = true
            try {
                val parsed = bleManager.getInstalledWatchfaces()
                // An empty reply never replaces a non-empty list, so a blank answer does not wipe
                // known faces.
                if (parsed.isNotEmpty()) {
                    _watchInstalledFaces.value = parsed
                    AppLogger.i("ViewModel", "Считано циферблатов с часов: ${parsed.size}")
                    // Сразу запрашиваем preview для каждого
                    parsed.forEach { loadPreview(it.id, isAod = false) }
                } else if (_watchInstalledFaces.value.isEmpty()) {
                    _watchInstalledFaces.value = emptyList()
                }
            } catch (e: Exception) {
                // On error the list is left unchanged; the failure is only logged.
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
        viewModelScope.launch {
            _isLoadingWatchFaces.value = true
            // Snapshot taken before the optimistic change; the failure and exception paths restore
            // it so the list again shows the previously active face.
            val currentList = _watchInstalledFaces.value
            // Marks only the matching id active; if no face has that id, every face becomes
            // inactive until the re-read or rollback.
            _watchInstalledFaces.value = currentList.map { face ->
                face.copy(isActive = face.id == watchfaceId)
            }
            try {
                val success = bleManager.setCurrentWatchface(watchfaceId)
                if (success) {
                    _activeErrorMessage.value = "Циферблат '$watchfaceId' активирован на часах"
                    // Состояние уже изменено, проверяем его повторным запросом
                    delay(1200)
                    val parsedFresh = bleManager.getInstalledWatchfaces()
                    // An empty re-read keeps the optimistic list rather than clearing it.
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
}
