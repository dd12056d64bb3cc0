package online.dm27.epeius.ui.main

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.InstallProgress
import online.dm27.epeius.data.model.InstallStage
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.resutils.InspectedWatchfacePackage
import online.dm27.epeius.data.storage.AppStorage

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = AppStorage(application)
    private val bleManager = MiWearBleManager.getInstance(application)
    val apiClient = EpeiusApiClient(application)

    private val _pairedDevices = MutableStateFlow<List<PairedDevice>>(emptyList())
    private val _activeDeviceMac = MutableStateFlow(storage.activeDeviceMac)
    private val _selectedWatchface = MutableStateFlow<WatchfaceMeta?>(null)
    private val _cachedServerFaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    private val _isUploadingToCloud = MutableStateFlow(false)

    private val _activeErrorMessage = MutableStateFlow<String?>(null)

    private val _isInstallModalVisible = MutableStateFlow(false)
    private val _selectedWatchModel = MutableStateFlow(SupportedWatches.getById(storage.selectedWatchId))

    /** Writes the extracted resource.bin to the chosen target Uri. */
    private fun exportResourceBin(
        context: Context,
        targetUri: Uri,
        binBytes: ByteArray,
        onResult: (String) -> Unit
    ) {
        try {
            // A null stream is turned into an exception by error(), so it is reported through
            // onResult like any other write failure.
            context.contentResolver.openOutputStream(targetUri)?.use { it.write(binBytes) }
                ?: error("openOutputStream вернул null")
            onResult("resource.bin сохранён")
        } catch (e: Exception) {
            onResult("Ошибка: ${e.message}")
        }
    }

    fun exportInspectedResourceBin(
        context: Context, pkg: InspectedWatchfacePackage, targetUri: Uri,
        onResult: (String) -> Unit
    ) {
        val bin = pkg.resourceBinBytes
        // Null and empty are both rejected before any coroutine starts.
        if (bin == null || bin.isEmpty()) { onResult("resource.bin не найден в архиве"); return }
        // Writing to the content resolver blocks, so it runs on IO; onResult is therefore called
        // from an IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            exportResourceBin(context, targetUri, bin, onResult)
        }
    }

    /** Uploads the inspected package to the server using the developer API key. */
    fun uploadInspectedToCloud(
        pkg: InspectedWatchfacePackage, title: String, targetModel: String,
        isTest: Boolean, autoInstall: Boolean, onResult: (Boolean, String) -> Unit
    ) {
        val apiKey = storage.devApiKey
        // A blank key fails early, before the uploading flag is set.
        if (apiKey.isBlank()) { onResult(false, "API ключ не найден в Настройках"); return }
        viewModelScope.launch {
            _isUploadingToCloud.value = true
            val res = apiClient.uploadWatchfaceToOpenApi(
                apiKey, pkg.fileName, pkg.rawBytes, title, targetModel, isTest, autoInstall
            )
            _isUploadingToCloud.value = false
            // Only the first 8 characters of the returned id are shown; shorter ids appear whole.
            // Server data is refreshed before the caller is notified.
            res.onSuccess { s -> refreshServerData(); onResult(true, "Загружено на сервер (ID: ${s.take(8)})") }
            res.exceptionOrNull()?.let { e -> onResult(false, "Ошибка загрузки: ${e.message}") }
        }
    }

    /**
     * Initiates the installation/push process.
     */
    fun startInstallWatchface(mode: WatchfaceInstallMode = WatchfaceInstallMode.AUTO) {
        val watchface = _selectedWatchface.value
        if (watchface == null) {
            showError("Сначала выберите циферблат из списка!")
            return
        }

        // 1. Show loading Process Modal instantly
        _isInstallModalVisible.value = true
        // Clearing this first keeps an earlier error from showing in the new install modal.
        _activeErrorMessage.value = null

        proceedWithInstall(mode, watchface)
    }

    private fun proceedWithInstall(mode: WatchfaceInstallMode, watchface: WatchfaceMeta) {
        // Models outside this list don't support .mwz directly, so AUTO mode is forced to RESOURCE_BIN.
        val mwzSupportedModels = setOf("rw5", "rw6", "s3", "s4", "s5", "9pro", "10pro", "mb9", "mb10", "mb11")
        var safeMode = mode
        val effectiveUserId = effectiveUserWatch_2.id.lowercase()
        // Only AUTO is overridden; an explicitly requested mode is kept even for models outside
        // this set. The id is lowercased, so entries in the set must stay lowercase.
        if (mode == WatchfaceInstallMode.AUTO && !mwzSupportedModels.contains(effectiveUserId)) {
            AppLogger.i("ViewModel", "Model '$effectiveUserId' does not support .mwz directly; forcing RESOURCE_BIN mode")
            safeMode = WatchfaceInstallMode.RESOURCE_BIN
        }
        AppLogger.i("ViewModel", "proceedWithInstall: target face=${watchface.fileName}, mode=$safeMode (requested=$mode)")

        // 2. Determine target face model to connect to the correct watch
        val targetItem = _cachedServerFaces.value.find { it.id == watchface.watchfaceId || it.watchface_id == watchface.watchfaceId }
        // The server item can match on either id or watchface_id. Its target_model wins when
        // present and non-blank; otherwise the locally selected watch model is used.
        val targetModelId = targetItem?.target_model?.takeIf { it.isNotBlank() } ?: _selectedWatchModel.value.id

        // 3. Find target watch by target model
        val pairedForModel = _pairedDevices.value.find { device ->
            val w = SupportedWatches.findMatching(device.name, device.model)
            w?.id.equals(targetModelId, ignoreCase = true)
        }

        val activeMac = storage.activeDeviceMac
        // Fallback order is the device matching the target model, then the stored active MAC, then
        // the first paired device. The result is null only when no devices are paired.
        val tgtDev = pairedForModel ?: _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) } ?: _pairedDevices.value.firstOrNull()

        if (tgtDev == null) {
            showError("Часы не обнаружены! Авторизуйтесь или добавьте часы на вкладке 'НАСТРОЙКИ'.")
            return
        }

        // Store as the last active watch
        storage.activeDeviceMac = tgtDev.mac
        _activeDeviceMac.value = tgtDev.mac

        // Auto-select the model of the target watch
        autoDetectAndSelectModel(tgtDev.name, tgtDev.model)

        val connDev = bleManager.connectedDevice.value
        // A matching MAC alone is not enough. Without session keys, the target goes through the
        // reconnect path below.
        val isTargetConnected = bleManager.isConnected && connDev?.mac?.equals(tgtDev.mac, ignoreCase = true) == true && bleManager.getSessionKeys() != null

        if (isTargetConnected) {
            AppLogger.i("ViewModel", "Target watch ${tgtDev.name} (${tgtDev.mac}) already connected and authenticated, proceeding directly.")
            doInstall(safeMode, watchface)
            return
        }

        // Disconnect current active device if it's different from target device
        if (bleManager.isConnected && connDev?.mac != null && !connDev.mac.equals(tgtDev.mac, ignoreCase = true)) {
            AppLogger.i("ViewModel", "Disconnecting previous device ${connDev.mac} to connect to target device ${tgtDev.mac}")
            bleManager.disconnect()
        }

        // Connect to target watch, then push
        bleManager.updateInstallProgress(
            InstallProgress(
                progress = 0.08f,
                statusMessage = "Подключение к ${tgtDev.name.trim()}...",
                isInstalling = true,
                stage = InstallStage.CONNECTING
            )
        )

        connectPairedDevice(tgtDev) { connected ->
            if (connected) {
                doInstall(safeMode, watchface)
            } else {
                showError("Не удалось подключиться к ${tgtDev.name}. Проверьте Mi Fitness.")
            }
        }
    }

}
