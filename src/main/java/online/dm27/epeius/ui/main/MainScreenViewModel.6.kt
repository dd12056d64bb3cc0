package online.dm27.epeius.ui.main

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.storage.AppStorage
import org.json.JSONObject

/**
 * Holds the main screen's UI state as StateFlows and connects it to the BLE manager, storage and
 * logger.
 */
class MainScreenViewModel(application: Application) : AndroidViewModel(application) {
    val bleManager = MiWearBleManager(application)
    private val storage = AppStorage(application)

    // State: Paired devices
    private val _pairedDevices = MutableStateFlow<List<PairedDevice>>(emptyList())
    val pairedDevices: StateFlow<List<PairedDevice>> = _pairedDevices.asStateFlow()

    // State: Developer Mode
    private val _isDeveloperMode = MutableStateFlow(false)
    val isDeveloperMode: StateFlow<Boolean> = _isDeveloperMode.asStateFlow()

    // State: Login dialog visibility
    private val _isLoginDialogVisible = MutableStateFlow(false)
    val isLoginDialogVisible: StateFlow<Boolean> = _isLoginDialogVisible.asStateFlow()

    // State: Active Error alert message
    private val _activeErrorMessage = MutableStateFlow<String?>(null)
    val activeErrorMessage: StateFlow<String?> = _activeErrorMessage.asStateFlow()

    // State: Global Install Modal visibility
    private val _isInstallModalVisible = MutableStateFlow(false)
    val isInstallModalVisible: StateFlow<Boolean> = _isInstallModalVisible.asStateFlow()

    // State: Developer Logs viewer overlay visibility
    private val _isLogViewerVisible = MutableStateFlow(false)
    val isLogViewerVisible: StateFlow<Boolean> = _isLogViewerVisible.asStateFlow()

    // State: Dev Tab unlocked status
    private val _isDevTabUnlocked = MutableStateFlow(storage.isDevTabUnlocked)
    val isDevTabUnlocked: StateFlow<Boolean> = _isDevTabUnlocked.asStateFlow()

    // State: Watch telemetry JSON
    private val _watchTelemetryState = MutableStateFlow<String?>(null)
    val watchTelemetryState: StateFlow<String?> = _watchTelemetryState.asStateFlow()

    private val _isTelemetryLoading = MutableStateFlow(false)
    val isTelemetryLoading: StateFlow<Boolean> = _isTelemetryLoading.asStateFlow()

    /**
     * Recursive search for watchface files (.mwz, .bin, .face), descending at most
     * maxDepth levels of subfolders and skipping hidden folders.
     */
    private fun findWatchfaceFiles(dir: File, maxDepth: Int = 2): List<File> {
        // A negative depth ends the recursion. With the default of 2, dir/a/b/x.mwz is found but
        // dir/a/b/c/x.mwz is not.
        if (!dir.exists() || !dir.canRead() || maxDepth < 0) return emptyList()
        val results = mutableListOf<File>()
        try {
            // listFiles() returns null when the folder cannot be listed, so such a folder adds
            // nothing.
            dir.listFiles()?.forEach { file ->
                if (file.isFile) {
                    // The name is lowercased so that extensions like ".MWZ" or ".Bin" also match.
                    val name = file.name.lowercase()
                    if (name.endsWith(".mwz") || name.endsWith(".bin") || name.endsWith(".face")) {
                        results.add(file)
                    }
                } else if (file.isDirectory) {
                    // Only hidden folders are skipped. A hidden file with a matching extension is
                    // still collected.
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
        // Outside developer mode the call is ignored silently.
        if (!_isDeveloperMode.value) return
        viewModelScope.launch(Dispatchers.IO) {
            if (file.exists()) {
                val path = file.absolutePath
                AppLogger.i("ViewModel", "Selected local firmware bundle: $path")
            } else {
                AppLogger.e("ViewModel", "Selected local firmware bundle does not exist: ${file.absolutePath}")
            }
        }
    }

    fun installFromFileOrUri(
        filePath: String?,
        dataUri: Uri?,
        contentResolver: ContentResolver,
        mode: WatchfaceInstallMode = WatchfaceInstallMode.AUTO
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // filePath takes precedence over dataUri. If both are null, the log shows "null".
            val source = filePath ?: dataUri?.toString()
            AppLogger.i("ViewModel", "Install requested: $source (mode=$mode)")
        }
    }

    /**
     * Connects to the saved active device, or to the first paired device if none matches.
     * Skipped while the install modal is open or a device is already connected.
     */
    fun checkAutoConnect() {
        // Auto-connect is skipped while an install is in progress or a device is already
        // connected.
        if (_isInstallModalVisible.value || bleManager.isConnected()) return
        
        // Without BLUETOOTH_CONNECT (Android 12+) no connection is attempted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getApplication(), android.Manifest.permission.BLUETOOTH_CONNECT)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        val activeMac = storage.getActiveDeviceMac()
        // If the saved MAC is null or matches no device, the first paired device is used. An empty
        // list means nothing is connected.
        val targetDevice = _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) }
            ?: _pairedDevices.value.firstOrNull()

        if (targetDevice != null) {
            AppLogger.i("ViewModel", "Auto-connecting to saved device: ${targetDevice.name} (${targetDevice.mac})")
            // The model is chosen from the device's name and model before the connection is
            // started.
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

    fun unlockDevTab(): Boolean {
        // This toggles rather than only unlocking, so a second call locks the tab again. Storage
        // is written before the flow so both hold the same value.
        val newState = !storage.isDevTabUnlocked
        storage.isDevTabUnlocked = newState
        _isDevTabUnlocked.value = newState
        return newState
    }

    fun fetchWatchTelemetry(onComplete: (String) -> Unit = {}) {
        viewModelScope.launch {
            _isTelemetryLoading.value = true
            try {
                val telemetryMap = bleManager.exportWatchTelemetry()
                // The telemetry is serialized with an indent of 2 spaces for readability.
                val json = JSONObject(telemetryMap).toString(2)
                _watchTelemetryState.value = json
                onComplete(json)
            } catch (e: Exception) {
                val errorJson = JSONObject(mapOf("error" to (e.message ?: "Ошибка экспорта"))).toString(2)
                _watchTelemetryState.value = errorJson
                onComplete(errorJson)
            } finally {
                // The loading flag is cleared on both success and failure.
                _isTelemetryLoading.value = false
            }
        }
    }

    fun copyTelemetryToClipboard(context: android.content.Context, json: String) {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("Epeius Telemetry", json)
        clipboard.setPrimaryClip(clip)
    }

    fun shareTelemetry(context: android.content.Context, json: String) {
        try {
            val sendIntent = android.content.Intent().apply {
                action = android.content.Intent.ACTION_SEND
                putExtra(android.content.Intent.EXTRA_TEXT, json)
                type = "text/plain"
            }
            val shareIntent = android.content.Intent.createChooser(sendIntent, "Экспорт данных часов EPEIUS")
            // NEW_TASK lets the chooser start from a context that is not an Activity, such as the
            // application context.
            shareIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(shareIntent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "Не удалось открыть меню отправки", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    fun showError(message: String) {
        _activeErrorMessage.value = message
    }

    fun dismissError() {
        _activeErrorMessage.value = null
    }

    fun copyErrorToClipboard(context: android.content.Context) {
        // Does nothing when no error is shown.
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
}
