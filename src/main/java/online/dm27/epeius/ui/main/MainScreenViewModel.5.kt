package online.dm27.epeius.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.ServerWatchfaceItem

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    fun loadPreview(id: String, isAod: Boolean) {
        // AOD and normal previews of one id are cached apart, e.g. "abc" and "abc_aod".
        val key = if (isAod) "${id}_aod" else id
        // Only keys already fetched are skipped. A null result is never stored, so a failed fetch
        // is retried on the next call.
        if (_previewBitmaps.value.containsKey(key)) return
        viewModelScope.launch {
            val bmp = apiClient.fetchPreviewBitmap(id, isAod)
            if (bmp != null) {
                // A new map is assigned instead of mutating the current one, so the state holder
                // sees a changed value.
                val updated = _previewBitmaps.value.toMutableMap()
                updated[key] = bmp
                _previewBitmaps.value = updated
            }
        }
    }

    fun installServerWatchface(item: ServerWatchfaceItem) {
        // The ban check comes before the compatibility and installed checks, so a banned device
        // gets no other message.
        if (_banState.value != null) {
            showError("Устройство заблокировано")
            return
        }
        val userWatch = getEffectiveUserWatch_2()
        
        // Local compatibility gate before any download
        val compatible = online.dm27.epeius.data.model.WatchCompatibility.isWatchfaceCompatible(item.target_model, userWatch.id)
        if (!compatible) {
            val targetName = online.dm27.epeius.data.model.WatchCompatibility.getModelDisplayName(item.target_model)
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
        // Any one match counts as installed: watchface_id, id, title, or id with dashes removed
        // and cut to 12 characters ("1234abcd-5678-90ef" gives "1234abcd5678"). An inactive match
        // is only activated, with no download.
        if (installed != null) {
            if (installed.isCurrent) {
                showError("Циферблат '${item.title}' уже установлен и активен на часах.")
            } else {
                // Just activate it directly! No download needed.
                applyWatchfaceOnWatch(installed.id)
            }
            return
        }

        viewModelScope.launch {
            // The modal stays visible after a successful download for the install wizard and is
            // hidden only on failure.
            _isInstallModalVisible.value = true
            _activeErrorMessage.value = null

            // Download and Decrypt
            val downloadRes = apiClient.downloadAndDecryptWatchface(item)
            downloadRes.onSuccess { meta ->
                _selectedWatchface.value = meta
                // The downloaded list is re-read here so the cached faces include what storage
                // holds after this download.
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
        try {
            val facesDir = File(getApplication<Application>().filesDir, "faces")
            if (!facesDir.exists()) facesDir.mkdirs()
            val assetManager = getApplication<Application>().assets
            val assetList = assetManager.list("faces") ?: emptyArray()
            for (filename in assetList) {
                val outFile = File(facesDir, filename)
                // Only missing or empty files are copied, so a non-empty file already in place is
                // kept as is.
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
        if (!_isDeveloperMode.value) return
        // File walking runs on the IO dispatcher, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val foundFiles = mutableListOf<File>()
            
            // 1. Scan local internal faces
            val internalFaces = File(getApplication<Application>().filesDir, "faces")
            if (internalFaces.exists()) {
                foundFiles.addAll(findWatchfaceFiles(internalFaces))
            }

            // 2. Scan public Download folder
            try {
                // Failures here are swallowed so the internal faces found above are still
                // published.
                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir != null && downloadsDir.exists()) {
                    foundFiles.addAll(findWatchfaceFiles(downloadsDir))
                }
            } catch (e: Throwable) { }

            // Deduplicate & Update
            _downloadedLocalFiles.value = foundFiles.distinctBy { it.absolutePath }
        }
    }

}
