package online.dm27.epeius.ui.main

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.resutils.InspectedWatchfacePackage
import online.dm27.epeius.data.resutils.WatchfaceInspector

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {
    val apiClient = EpeiusApiClient(storage)
    private var pendingInstallJob: Job? = null
    private val _selectedWatchface = MutableStateFlow<WatchfaceMeta?>(null)
    private val _cachedServerFaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    private val _inspectedPackage = MutableStateFlow<InspectedWatchfacePackage?>(null)
    private val _isInspecting = MutableStateFlow(false)
    private val _activeErrorMessage = MutableStateFlow<String?>(null)
    private val _isInstallModalVisible = MutableStateFlow(false)

    fun setWatchface(meta: WatchfaceMeta) {
        _selectedWatchface.value = meta
    }

    fun inspectLocalPackage(context: Context, uri: Uri) {
        viewModelScope.launch {
            _isInspecting.value = true
            WatchfaceInspector.inspectUri(context, uri)
                .onSuccess { _inspectedPackage.value = it }
                .onFailure { showError("Не удалось проанализировать файл: ${it.message}") }
            _isInspecting.value = false
        }
    }

    fun installInspectedPackage(pkg: InspectedWatchfacePackage) {
        // The local package is wrapped as WatchfaceMeta so it goes through the same install path
        // as server downloads.
        val meta = WatchfaceMeta(pkg.fileName, pkg.watchfaceId, pkg.sizeBytes, pkg.rawBytes)
        _selectedWatchface.value = meta
        _isInstallModalVisible.value = true
        // Clear any earlier error so it is not shown in the new install modal.
        _activeErrorMessage.value = null
        proceedWithInstall(WatchfaceInstallMode.AUTO, meta)
    }

    private fun startPendingInstallPolling() {
        // Only one polling loop may run; a second call while the job is active is ignored.
        if (pendingInstallJob?.isActive == true) return
        
        pendingInstallJob = viewModelScope.launch {
            // The loop never exits on its own and stops only when viewModelScope is cancelled.
            while (true) {
                val devKey = storage.getDevApiKey()
                // Проверяем очередь, только если юзер не занят другой установкой
                if (devKey.isNotEmpty() && !_isInstallModalVisible.value) {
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
                // The delay runs on every pass, including when the key is empty or the modal is
                // open, so a check happens at most once every 15 seconds.
                delay(15_000) // Пауза 15 секунд между проверками очереди
            }
        }
    }

    /**
     * onResult gets exactly one message: missing key, empty queue, install started, or download
     * error.
     */
    fun triggerPendingInstallCheck(onResult: (String) -> Unit = {}) {
        viewModelScope.launch {
            val devKey = storage.getDevApiKey()
            if (devKey.isEmpty()) {
                onResult("Ключ разработчика не задан")
                return@launch
            }

            // getOrNull turns a failed check into null, so it is reported as an empty queue.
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

    fun clearPreviewCache(onDone: (String) -> Unit) {
        // File deletion blocks, so it runs on IO, and onDone is switched back to Main below.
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
                    // Entries in updates are deleted one by one. File.delete fails on a non-empty
                    // directory, so such entries stay and are not counted.
                    updatesDir.listFiles()?.forEach { file ->
                        if (file.delete()) deletedCount++
                    }
                }
            } catch (e: Exception) { }
            // onDone is reached even if deletion throws, and the count covers files removed before
            // the failure.
            withContext(Dispatchers.Main) {
                onDone("Медиа-кэш очищен (удалено файлов: $deletedCount). Кэш базы данных сохранен.")
            }
        }
    }

}
