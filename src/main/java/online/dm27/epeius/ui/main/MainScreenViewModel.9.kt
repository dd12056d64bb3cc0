package online.dm27.epeius.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.ble.MiWearProtocol
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.storage.AppStorage

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = AppStorage(application.applicationContext)

    val bleManager = MiWearBleManager(application.applicationContext)

    private val _pairedDevices = MutableStateFlow<List<PairedDevice>>(storage.getDevices())
    private val _activeDeviceMac = MutableStateFlow<String?>(storage.getActiveDeviceMac())
    private val _watchInstalledFaces = MutableStateFlow<List<MiWearProtocol.ParsedInstalledFace>>(emptyList())
    private val _isLoadingWatchFaces = MutableStateFlow(false)
    private val _activeErrorMessage = MutableStateFlow<String?>(null)
    /**
     * This job is cancelled and cleared whenever the app goes to the background, so polling runs
     * only while it is in the foreground.
     */
    private var pendingInstallJob: Job? = null
    fun deleteWatchfaceFromWatch(watchfaceId: String) {
        viewModelScope.launch {
            _isLoadingWatchFaces.value = true
            // Remove the face from the list right away; the old list is restored on failure
            val currentList = _watchInstalledFaces.value
            _watchInstalledFaces.value = currentList.filter { it.id != watchfaceId }
            try {
                val ok = bleManager.deleteWatchfaceFromWatch(watchfaceId)
                if (ok) {
                    _activeErrorMessage.value = "Циферблат удален из памяти часов"
                    // The pause comes before re-reading the installed faces. If the watch reports
                    // an empty list, the optimistic list stays as it is.
                    delay(1200)
                    val faces = bleManager.getInstalledWatchfaces()
                    if (faces.isNotEmpty()) _watchInstalledFaces.value = faces
                } else {
                    _activeErrorMessage.value = "Не удалось удалить циферблат с часов"
                    _watchInstalledFaces.value = currentList
                }
            } catch (e: Exception) {
                _activeErrorMessage.value = "Ошибка удаления: ${e.message}"
                _watchInstalledFaces.value = currentList
            } finally {
                _isLoadingWatchFaces.value = false
            }
        }
    }

    fun addManualDevice(name: String, mac: String, authKey: String) {
        val device = PairedDevice(
            name = name.ifEmpty { "Redmi Watch 5" },
            type = "custom",
            mac = mac.trim().uppercase(),
            authKey = authKey.trim()
        )
        storage.addDevice(device)
        // The list is reloaded from storage rather than appended to, so it follows however storage
        // handles a repeated device.
        _pairedDevices.value = storage.getDevices()
    }

    fun startBleScan() {
        // The scan gets the paired list as it stands now. Devices added later are not included.
        bleManager.startScan(_pairedDevices.value)
    }

    fun stopBleScan() {
        bleManager.stopScan()
    }

    fun connectDevice(bleDevice: BleWatchDevice, onResult: (Boolean) -> Unit = {}) {
        bleManager.connectDevice(bleDevice) { success ->
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                onResult(success)
            }
        }
    }

    /**
     * Подключается к спаренному устройству ТОЛЬКО по GATT (BLE).
     */
    fun connectGattPairedDevice(dev: PairedDevice, onResult: (Boolean) -> Unit = {}) {
        AppLogger.i("ViewModel", "connectGattPairedDevice called with ${dev.name} (${dev.mac}) [GATT ONLY]")
        val btDev = bleManager.getBluetoothDevice(dev.mac)
        if (btDev == null) {
            AppLogger.w("ViewModel", "getBluetoothDevice(${dev.mac}) returned null!")
            // On this failure path onResult runs at once on the caller's thread. The success path
            // posts it to the main dispatcher instead.
            onResult(false)
            return
        }
        val bleWatch = BleWatchDevice(btDev, dev.name, dev.mac, 0, dev)
        bleManager.connectDevice(bleWatch, isPaired = true) { success ->
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                onResult(success)
            }
        }
    }

    /**
     * Подключается к спаренному устройству через стандартный flow connectDevice,
     * предварительно делая его активным.
     */
    fun connectPairedDevice(dev: PairedDevice, onResult: (Boolean) -> Unit = {}) {
        // The device becomes active and is saved before the lookup. It stays active even when the
        // lookup fails and onResult(false) is reported.
        storage.setActiveDeviceMac(dev.mac)
        _activeDeviceMac.value = dev.mac
        AppLogger.i("ViewModel", "connectPairedDevice called with ${dev.name} (${dev.mac})")
        val btDev = bleManager.getBluetoothDevice(dev.mac)
        if (btDev == null) {
            AppLogger.w("ViewModel", "getBluetoothDevice(${dev.mac}) returned null!")
            onResult(false)
            return
        }
        val bleWatch = BleWatchDevice(btDev, dev.name, dev.mac, 0, dev)
        connectDevice(bleWatch, onResult)
    }

    fun disconnectDevice() {
        bleManager.disconnect()
    }

    fun onAppForegrounded() {
        bleManager.setAppInForeground(true)
        startPendingInstallPolling()
    }

    fun onAppBackgrounded() {
        bleManager.setAppInForeground(false)
        pendingInstallJob?.cancel()
        pendingInstallJob = null
    }
}
