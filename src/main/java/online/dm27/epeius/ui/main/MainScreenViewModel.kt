package online.dm27.epeius.ui.main

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.api.EpeiusApiClient
import online.dm27.epeius.data.api.XiaomiCloudService
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.MiWearProtocol
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.AppVersionInfo
import online.dm27.epeius.data.model.BanInfoData
import online.dm27.epeius.data.model.DeveloperStatus
import online.dm27.epeius.data.model.PromoBannerItem
import online.dm27.epeius.data.model.ServerCategory
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.SupportedWatch
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.resutils.InspectedWatchfacePackage
import online.dm27.epeius.data.storage.AppStorage

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    // Storage & Manager Layers
    val storage = AppStorage(application)
    val bleManager = MiWearBleManager(application)
    private val cloudService = XiaomiCloudService(application)
    /**
     * Must stay below storage, because property initializers run top to bottom and this client is
     * handed the storage instance.
     */
    val apiClient = EpeiusApiClient(application, storage)

    // Account States
    private val _accountToken = MutableStateFlow(storage.getToken())
    val accountToken = _accountToken.asStateFlow()

    /**
     * Like the other storage-seeded flows here, this holds a snapshot taken when the view model is
     * built. Later changes need to update both storage and the flow, as the connection collector
     * does for the watch model.
     */
    private val _pairedDevices = MutableStateFlow(storage.getDevices())
    val pairedDevices = _pairedDevices.asStateFlow()

    private val _activeDeviceMac = MutableStateFlow(storage.getActiveDeviceMac())
    val activeDeviceMac = _activeDeviceMac.asStateFlow()

    // BLE States
    val discoveredBleDevices = bleManager.discoveredDevices
    val isBleScanning = bleManager.isScanning
    val connectedDevice = bleManager.connectedDevice
    val isConnecting = bleManager.isConnecting
    val connectionStatus = bleManager.connectionStatus
    val installProgress = bleManager.installProgress

    // Watchface & Catalog Selections
    private val _selectedWatchface = MutableStateFlow<WatchfaceMeta?>(null)
    val selectedWatchface = _selectedWatchface.asStateFlow()

    private val _downloadedLocalFiles = MutableStateFlow<List<File>>(emptyList())
    val downloadedLocalFiles = _downloadedLocalFiles.asStateFlow()

    // Server Catalog states
    private val _topWatchfaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    val topWatchfaces = _topWatchfaces.asStateFlow()

    private val _catalogWatchfaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    val catalogWatchfaces = _catalogWatchfaces.asStateFlow()

    private val _testWatchfaces = MutableStateFlow<List<ServerWatchfaceItem>>(emptyList())
    val testWatchfaces = _testWatchfaces.asStateFlow()

    // Local Cached Server Faces & Real-Watch telemetry
    private val _cachedServerFaces = MutableStateFlow<List<ServerWatchfaceItem>>(storage.getDownloadedFaces())
    val cachedServerFaces = _cachedServerFaces.asStateFlow()

    private val _watchInstalledFaces = MutableStateFlow<List<MiWearProtocol.ParsedInstalledFace>>(emptyList())
    val watchInstalledFaces = _watchInstalledFaces.asStateFlow()

    val watchBattery = bleManager.watchBattery
    val watchStorage = bleManager.watchStorage

    private val _isLoadingWatchFaces = MutableStateFlow(false)
    val isLoadingWatchFaces = _isLoadingWatchFaces.asStateFlow()

    // Categories & Filters
    private val _categories = MutableStateFlow<List<ServerCategory>>(emptyList())
    val categories = _categories.asStateFlow()

    // Promo Banners
    private val _promoBanners = MutableStateFlow<List<PromoBannerItem>>(emptyList())
    val promoBanners = _promoBanners.asStateFlow()

    // Active Category Filter
    private val _activeCategoryFilter = MutableStateFlow("")
    /**
     * An empty string is the initial filter value.
     */
    val activeCategoryFilter = _activeCategoryFilter.asStateFlow()

    // Preview Bitmaps
    private val _previewBitmaps = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val previewBitmaps = _previewBitmaps.asStateFlow()

    // Developer Hub States
    private val _isDeveloperMode = MutableStateFlow(storage.isDeveloperMode())
    val isDeveloperMode = _isDeveloperMode.asStateFlow()

    private val _devUsername = MutableStateFlow(storage.getDevUsername())
    val devUsername = _devUsername.asStateFlow()

    private val _devRole = MutableStateFlow(storage.getDevRole())
    val devRole = _devRole.asStateFlow()

    private val _devStatus = MutableStateFlow<DeveloperStatus?>(null)
    val devStatus = _devStatus.asStateFlow()

    private val _banState = MutableStateFlow<BanInfoData?>(null)
    val banState = _banState.asStateFlow()

    private val _inspectedPackage = MutableStateFlow<InspectedWatchfacePackage?>(null)
    val inspectedPackage = _inspectedPackage.asStateFlow()

    private val _isInspecting = MutableStateFlow(false)
    val isInspecting = _isInspecting.asStateFlow()

    private val _isUploadingToCloud = MutableStateFlow(false)
    val isUploadingToCloud = _isUploadingToCloud.asStateFlow()

    // App Update States
    private val _availableUpdate = MutableStateFlow<AppVersionInfo?>(null)
    val availableUpdate = _availableUpdate.asStateFlow()

    private val _isUpdateDialogVisible = MutableStateFlow(false)
    val isUpdateDialogVisible = _isUpdateDialogVisible.asStateFlow()

    private val _isDownloadingUpdate = MutableStateFlow(false)
    val isDownloadingUpdate = _isDownloadingUpdate.asStateFlow()

    private val _updateDownloadProgress = MutableStateFlow(0.0f)
    val updateDownloadProgress = _updateDownloadProgress.asStateFlow()

    // Customizable Modular Themes States
    private val _currentTheme = MutableStateFlow(storage.getTheme())
    val currentTheme = _currentTheme.asStateFlow()
    // UI Dialogs & Triggers
    private val _isLoginDialogVisible = MutableStateFlow(false)
    val isLoginDialogVisible = _isLoginDialogVisible.asStateFlow()

    private val _activeErrorMessage = MutableStateFlow<String?>(null)
    val activeErrorMessage = _activeErrorMessage.asStateFlow()

    private val _isInstallModalVisible = MutableStateFlow(false)
    val isInstallModalVisible = _isInstallModalVisible.asStateFlow()

    private val _isLogViewerVisible = MutableStateFlow(false)
    val isLogViewerVisible = _isLogViewerVisible.asStateFlow()

    private val _isDevTabUnlocked = MutableStateFlow(storage.isDevTabUnlocked())
    val isDevTabUnlocked = _isDevTabUnlocked.asStateFlow()

    private val _watchTelemetryState = MutableStateFlow<String?>(null)
    val watchTelemetryState = _watchTelemetryState.asStateFlow()

    private val _isTelemetryLoading = MutableStateFlow(false)
    val isTelemetryLoading = _isTelemetryLoading.asStateFlow()

    private val _isLoadingServerData = MutableStateFlow(false)
    val isLoadingServerData = _isLoadingServerData.asStateFlow()

    // User specified watch model, falling back to the second supported watch
    private val _selectedWatchModel = MutableStateFlow(
        SupportedWatches.ALL_WATCHES.find { it.id == storage.getSelectedWatchModel() }
            ?: SupportedWatches.ALL_WATCHES[1]
    )
    val selectedWatchModel = _selectedWatchModel.asStateFlow()

    // Effective watch model
    private val _effectiveUserWatch = MutableStateFlow(_selectedWatchModel.value)
    /**
     * Starts as the initial selection, which is the stored model id or, if that id is not in
     * ALL_WATCHES, the entry at index 1.
     */
    val effectiveUserWatch: StateFlow<SupportedWatch> = _effectiveUserWatch.asStateFlow()

    // Community URL preference
    private val _communityUrl = MutableStateFlow(storage.getCommunityUrl())
    val communityUrl = _communityUrl.asStateFlow()

    private var pendingInstallJob: Job? = null


    init {
        AppLogger.i("ViewModel", "EPEIUS initialized. Running handshake and loading catalog...")

        viewModelScope.launch {
            // Unpack built-in watch faces
            unpackBuiltInFaces()

            // Pick the model of the active paired device, or of the first paired device
            val activeMac = storage.getActiveDeviceMac()
            // The saved active MAC is matched case-insensitively. If no paired device matches it,
            // the first paired device is used instead. With no paired devices, model detection is
            // skipped and the initial selection stays.
            val activeDevice = _pairedDevices.value.find { it.mac.equals(activeMac, ignoreCase = true) } ?: _pairedDevices.value.firstOrNull()
            if (activeDevice != null) {
                autoDetectAndSelectModel(activeDevice.name, activeDevice.model)
            }

            // These steps run one after another inside a single coroutine. The built-in faces are
            // unpacked and the model is chosen before the server catalog is loaded, update checks
            // run and auto-connect is tried.
            refreshServerData()
            checkForAppUpdates(silent = true)
            checkAutoConnect()

            // If user is developer, load the local catalog and check the Developer API key
            if (storage.isDeveloperMode()) {
                // Reads developer mode straight from storage, which at this point matches the
                // initial value of _isDeveloperMode.
                scanDownloadFolder()

                val savedKey = storage.getDevApiKey()
                // With no saved key, verification is skipped and devStatus remains null.
                if (savedKey.isNotEmpty()) {
                    // Only an explicit failure result deactivates the saved key. A thrown
                    // exception leaves the key stored and devStatus null, so it is verified again
                    // on the next start.
                    try {
                        val result = apiClient.verifyDevApiKey(savedKey)
                        if (result.isSuccess) {
                            val status = result.getOrThrow()
                            _devStatus.value = status
                            // The role reported by the server replaces the role read from storage
                            // at construction.
                            _devRole.value = status.role
                        } else {
                            deactivateDeveloperKey()
                        }
                    } catch (e: Exception) {
                        // Errors thrown by the check are ignored
                    }
                }
            }
        }

        // When a watch connects, match its model in the supported registry and query its installed faces
        viewModelScope.launch {
            // This collector runs alongside the init sequence above in the same scope. A connected
            // watch can therefore replace the model chosen from the paired-device list, and
            // whichever write to _selectedWatchModel comes last wins.
            bleManager.connectedDevice.collect { dev ->
                if (dev != null && dev.mac.isNotEmpty() && dev.mac != "Unknown") {
                    AppLogger.i("ViewModel", "Physical watch connection active. Mapping dynamic logic to model ${dev.model}")
                    
                    // Match model code in our SSOT lookup
                    val identifiedWatch = SupportedWatches.findByModelCode(dev.model) ?: SupportedWatches.BAND_10
                    
                    // Unknown model codes fall back to BAND_10. Storage is written only when the
                    // id actually changes, so repeated emissions for the same watch cause no extra
                    // writes.
                    if (_selectedWatchModel.value.id != identifiedWatch.id) {
                        AppLogger.i("ViewModel", "Mapping SSOT Dynamic Watch selection to: ${identifiedWatch.brand} ${identifiedWatch.name}")
                        _selectedWatchModel.value = identifiedWatch
                        storage.saveSelectedWatchModelId(identifiedWatch.id)
                    }

                    // Request real-watch snapshot async
                    loadWatchInstalledFaces()
                }
            }
        }
    }
}
