package online.dm27.epeius.ui.main

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.api.XiaomiCloudService
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.MiWearProtocol
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.AppVersionInfo
import online.dm27.epeius.data.model.BanInfoData
import online.dm27.epeius.data.model.DeveloperStatus
import online.dm27.epeius.data.model.MiAccountToken
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.PromoBannerItem
import online.dm27.epeius.data.model.ServerCategory
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.SupportedWatch
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.ThemeMode
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.resutils.InspectedWatchfacePackage
import online.dm27.epeius.data.storage.AppStorage

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    val storage = AppStorage(application)
    val bleManager = MiWearBleManager(application)
    val cloudService = XiaomiCloudService(OkHttpClient.Builder().build(), storage)
    val apiClient = EpeiusApiClient(storage)

    // Stats & Persistence Flow
    val accountToken = storage.accountTokenFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MiAccountToken())
    private val _pairedDevices = MutableStateFlow(storage.getPairedDevices())
    val pairedDevices = _pairedDevices.asStateFlow()
    private val _activeDeviceMac = MutableStateFlow(storage.getActiveDeviceMac())
    val activeDeviceMac = _activeDeviceMac.asStateFlow()

    // BLE Connectivity Flows
    val discoveredBleDevices = bleManager.discoveredDevices
    val isBleScanning = bleManager.isScanning
    val connectedDevice = bleManager.connectedDevice
    val isConnecting = bleManager.isConnecting
    val connectionStatus = bleManager.connectionStatus
    val installProgress = bleManager.installProgress

    val selectedWatchface: StateFlow<WatchfaceMeta?> = _selectedWatchface.asStateFlow()
    val downloadedLocalFiles: StateFlow<List<File>> = _downloadedLocalFiles.asStateFlow()
    val topWatchfaces: StateFlow<List<ServerWatchfaceItem>> = _topWatchfaces.asStateFlow()
    val catalogWatchfaces: StateFlow<List<ServerWatchfaceItem>> = _catalogWatchfaces.asStateFlow()
    val testWatchfaces: StateFlow<List<ServerWatchfaceItem>> = _testWatchfaces.asStateFlow()
    val cachedServerFaces: StateFlow<List<ServerWatchfaceItem>> = _cachedServerFaces.asStateFlow()
    val watchInstalledFaces: StateFlow<List<MiWearProtocol.ParsedInstalledFace>> = _watchInstalledFaces.asStateFlow()
    val watchBattery: StateFlow<MiWearProtocol.ParsedBattery?> = _watchBattery.asStateFlow()
    val watchStorage: StateFlow<MiWearProtocol.ParsedStorageInfo?> = _watchStorage.asStateFlow()
    val isLoadingWatchFaces: StateFlow<Boolean> = _isLoadingWatchFaces.asStateFlow()
    val categories: StateFlow<List<ServerCategory>> = _categories.asStateFlow()
    val promoBanners: StateFlow<List<PromoBannerItem>> = _promoBanners.asStateFlow()
    val activeCategoryFilter: StateFlow<String?> = _activeCategoryFilter.asStateFlow()
    val isDeveloperMode: StateFlow<Boolean> = _isDeveloperMode.asStateFlow()
    val devUsername: StateFlow<String?> = _devUsername.asStateFlow()
    val devRole: StateFlow<String?> = _devRole.asStateFlow()
    val devStatus: StateFlow<DeveloperStatus?> = _devStatus.asStateFlow()
    val banState: StateFlow<BanInfoData?> = _banState.asStateFlow()
    val inspectedPackage: StateFlow<InspectedWatchfacePackage?> = _inspectedPackage.asStateFlow()
    val isInspecting: StateFlow<Boolean> = _isInspecting.asStateFlow()
    val isUploadingToCloud: StateFlow<Boolean> = _isUploadingToCloud.asStateFlow()
    val availableUpdate: StateFlow<AppVersionInfo?> = _availableUpdate.asStateFlow()
    val isUpdateDialogVisible: StateFlow<Boolean> = _isUpdateDialogVisible.asStateFlow()
    val isDownloadingUpdate: StateFlow<Boolean> = _isDownloadingUpdate.asStateFlow()
    val updateDownloadProgress: StateFlow<Float> = _updateDownloadProgress.asStateFlow()
    val isLoginDialogVisible: StateFlow<Boolean> = _isLoginDialogVisible.asStateFlow()
    val activeErrorMessage: StateFlow<String?> = _activeErrorMessage.asStateFlow()
    val isInstallModalVisible: StateFlow<Boolean> = _isInstallModalVisible.asStateFlow()
    val isLogViewerVisible: StateFlow<Boolean> = _isLogViewerVisible.asStateFlow()
    val isDevTabUnlocked: StateFlow<Boolean> = _isDevTabUnlocked.asStateFlow()
    val watchTelemetryState: StateFlow<String?> = _watchTelemetryState.asStateFlow()
    val isTelemetryLoading: StateFlow<Boolean> = _isTelemetryLoading.asStateFlow()
    val isLoadingServerData: StateFlow<Boolean> = _isLoadingServerData.asStateFlow()

    // UI Selectable State Flows
    private val _selectedWatchModel = MutableStateFlow(SupportedWatches.getById(storage.selectedWatchModel))
    /**
     * _pairedDevices and _selectedWatchModel must stay declared above _effectiveUserWatch. Its
     * initializer calls getEffectiveUserWatch, which reads both, and Kotlin runs property
     * initializers in declaration order.
     */
    val selectedWatchModel = _selectedWatchModel.asStateFlow()

    // Модель часов пользователя: по активному, подключённому или первому сопряжённому устройству
    private val _effectiveUserWatch = MutableStateFlow(getEffectiveUserWatch())
    val effectiveUserWatch = _effectiveUserWatch.asStateFlow()

    /**
     * Priority is active paired device, then connected watch, then first paired device, then the
     * manual selection. Each step falls through when SupportedWatches.findMatching returns null,
     * so the result is never null.
     */
    fun getEffectiveUserWatch(): SupportedWatch {
        // This reads storage, not _activeDeviceMac. The setters below write both, so they agree.
        val activeMac = storage.getActiveDeviceMac()
        
        // 1. Если активное устройство выбрано в настройках/списке, берем его модель
        if (!activeMac.isNullOrBlank()) {
            // MACs are compared ignoring case, so "aa:bb" matches "AA:BB".
            val pairedActive = _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) }
            if (pairedActive != null) {
                val modelFound = SupportedWatches.findMatching(pairedActive.name, pairedActive.model)
                if (modelFound != null) return modelFound
            }
        }

        // 2. Если активного устройства нет в списках, используем актуально подключенные в данный момент часы
        val connDev = bleManager.connectedDevice.value
        // A connected device counts only when isConnected() is true and connectedDevice is
        // non-null.
        if (bleManager.isConnected() && connDev != null) {
            val modelFound = SupportedWatches.findMatching(connDev.name, connDev.pairedDevice?.model)
            if (modelFound != null) return modelFound
        }
        
        // 3. Если нет активного и подключенного, берем первое сопряженное из списка, если оно совместимо
        _pairedDevices.value.firstOrNull()?.let { first ->
            val matched = SupportedWatches.findMatching(first.name, first.model)
            // Only the first paired device is tried. If it is unrecognised, later paired devices
            // are not considered.
            if (matched != null) return matched
        }
        
        // 4. Фовллбек: дефолтно выбранные в интерфейсе часы
        return _selectedWatchModel.value
    }

    private fun updateEffectiveUserWatch() {
        _effectiveUserWatch.value = getEffectiveUserWatch()
    }

    /**
     * While a watch is connected, only the model of getEffectiveUserWatch can be chosen. Any other
     * choice shows an error and changes nothing.
     */
    fun selectWatchModel(watch: SupportedWatch) {
        val connDev = bleManager.connectedDevice.value
        val isConnectedToWatch = bleManager.isConnected() && connDev != null
        
        if (isConnectedToWatch) {
            val userWatch = getEffectiveUserWatch()
            if (watch.id != userWatch.id) {
                // Пока подключены часы, каталог привязан к их модели
                showError("Нельзя переключить базу: подключены часы ${userWatch.name}. Каталог зафиксирован на вашей модели.")
                return
            }
        }

        // Если выбор не изменился - ничего не делаем
        if (_selectedWatchModel.value.id == watch.id) return

        _selectedWatchModel.value = watch
        // The id is persisted so the next start initializes _selectedWatchModel from it.
        storage.selectedWatchModel = watch.id

        // Делаем активным первое сопряженное устройство выбранной модели
        val matchingPairedDevice = _pairedDevices.value.find { pDev ->
            SupportedWatches.findMatching(pDev.name, pDev.model)?.id == watch.id
        }
        // If no paired device matches the chosen model, the active MAC is left as it was.
        if (matchingPairedDevice != null) {
            storage.setActiveDeviceMac(matchingPairedDevice.mac)
            _activeDeviceMac.value = matchingPairedDevice.mac
        }

        // Step 1 of getEffectiveUserWatch depends on the active MAC just written, so this
        // recomputes after it.
        updateEffectiveUserWatch()
        refreshServerData()
    }

    fun selectPairedDevice(dev: PairedDevice) {
        // Если мы сейчас подключены к другому устройству, его нужно автоматически отключить,
        // чтобы можно было подключиться к указанному dev.mac
        val connDev = bleManager.connectedDevice.value
        // The connection is dropped only for a different MAC. Reselecting the connected device
        // keeps the link.
        if (bleManager.isConnected() && connDev != null && !connDev.mac.equals(dev.mac, ignoreCase = true)) {
            AppLogger.i("ViewModel", "Switching active device from ${connDev.mac} to ${dev.mac}. Disconnecting old device.")
            bleManager.disconnect()
        }

        // Storage is written first because getEffectiveUserWatch reads the active MAC from
        // storage.
        storage.setActiveDeviceMac(dev.mac)
        _activeDeviceMac.value = dev.mac
        
        // Автоматически выбрать модель часов по имени и коду модели устройства
        autoDetectAndSelectModel(dev.name, dev.model)
        // autoDetectAndSelectModel recomputes only when a model matched. This call covers an
        // unrecognised device, whose new MAC still changes step 1.
        updateEffectiveUserWatch()
    }

    fun autoDetectAndSelectModel(name: String?, modelCode: String?) {
        val matched = SupportedWatches.findMatching(name, modelCode)
        if (matched != null) {
            // This must be computed before the assignment below. The model is always stored, but
            // server data reloads only when the id actually changes.
            val changed = _selectedWatchModel.value.id != matched.id
            _selectedWatchModel.value = matched
            storage.selectedWatchModel = matched.id
            updateEffectiveUserWatch()
            if (changed) {
                AppLogger.i("ViewModel", "Автоматически выбрана модель часов: ${matched.name} (${matched.id})")
                refreshServerData()
            }
        }
    }

    // Preview bitmap cache
    private val _previewBitmaps = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val previewBitmaps: StateFlow<Map<String, Bitmap>> = _previewBitmaps.asStateFlow()

    // Ссылка на сообщество; при пустом значении открывается ссылка по умолчанию
    private val _communityUrl = MutableStateFlow("")
    val communityUrl = _communityUrl.asStateFlow()

    fun openCommunityGroup(context: android.content.Context) {
        // An empty value falls back to the default link.
        val urlRaw = _communityUrl.value.ifEmpty { "https://t.me/example_channel" }
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(urlRaw))
            // Without NEW_TASK, startActivity from a non-Activity context such as the application
            // throws.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e("ViewModel", "Error opening community URL: ${e.message}")
            showError("Не удалось открыть браузер/Telegram: ${e.message}")
        }
    }

    // Theme
    private val _currentTheme = MutableStateFlow(storage.theme)
    val currentTheme = _currentTheme.asStateFlow()

    fun setTheme(mode: ThemeMode) {
        // The theme is persisted before the flow is updated, so a restart keeps the same mode.
        storage.theme = mode
        _currentTheme.value = mode
    }

}
