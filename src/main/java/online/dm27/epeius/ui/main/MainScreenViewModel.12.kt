package online.dm27.epeius.ui.main

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.AppVersionInfo
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.storage.AppStorage

// This file shows part of the MainScreenViewModel class: the watchface install flow,
// the app update check, update download and installer launch, and app version lookups.
// Members used here but declared in other parts of the class:
// fun showError(message: String)
// fun refreshWatchInstalledFaces()
class MainScreenViewModel(application: Application) : AndroidViewModel(application) {
    // Хранилище данных приложения
    private val storage = AppStorage(application)

    // BLE менеджер часов
    val bleManager = MiWearBleManager(application)

    val apiClient = EpeiusApiClient(application)

    // Список сохраненных (привязанных) часов
    private val _pairedDevices = MutableStateFlow(storage.pairedDevices)

    // Подключенное устройство и его состояние
    val connectedDevice: StateFlow<BleWatchDevice?> = bleManager.connectedDevice

    private fun doInstall(mode: WatchfaceInstallMode, watchface: WatchfaceMeta) {
        val activeDev = connectedDevice.value
        val activeMac = activeDev?.mac ?: storage.activeDeviceMac
        // Ключ шифрования: сначала активного устройства, затем сохранённого с тем же MAC,
        // затем первого сохранённого; иначе пустая строка
        val authKey = activeDev?.pairedDevice?.encryptKey?.takeIf { it.isNotBlank() }
            ?: _pairedDevices.value.firstOrNull { it.mac.equals(activeMac, ignoreCase = true) }
                ?.encryptKey?.takeIf { it.isNotBlank() }
            ?: _pairedDevices.value.firstOrNull()?.encryptKey?.takeIf { it.isNotBlank() }
            ?: ""

        viewModelScope.launch {
            try {
                val result = bleManager.installWatchface(watchface.fileBytes, watchface.watchfaceId, authKey, mode) { }
                if (result.isFailure) {
                    val err = result.exceptionOrNull()
                    val msg = err?.message ?: "Неизвестная ошибка установки"
                    AppLogger.e("ViewModel", "installWatchface failed: $msg", err)
                    showError("Ошибка установки: $msg")
                } else {
                    AppLogger.i("ViewModel", "installWatchface succeeded: ${watchface.fileName}")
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

    private val _availableUpdate = MutableStateFlow<AppVersionInfo?>(null)

    private val _isUpdateDialogVisible = MutableStateFlow(false)

    private val _isDownloadingUpdate = MutableStateFlow(false)

    private val _updateDownloadProgress = MutableStateFlow(0f)

    fun checkForAppUpdates(silent: Boolean = true) {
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
                if (targetApk.canonicalFile.parentFile != updateDir.canonicalFile) {
                    throw java.io.IOException("Недопустимое имя файла обновления")
                }

                val res = apiClient.downloadApk(update.apk_url, targetApk) { progress ->
                    _updateDownloadProgress.value = progress
                }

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
        if (!_isDownloadingUpdate.value) {
            _isUpdateDialogVisible.value = false
        }
    }

    private fun installDownloadedApk(context: android.content.Context, apkFile: java.io.File) {
        try {
            val app = getApplication<Application>()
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
