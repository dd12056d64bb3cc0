package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.InstallProgress
import online.dm27.epeius.data.model.PairedDevice

private const val TAG = "MiWearBleManager"

class MiWearBleManager(private val context: Context) {

    private var activeGatt: BluetoothGatt? = null
    private var activeSocket: BluetoothSocket? = null
    private var currentSessionKeys: SessionKeys? = null
    private var seqCounter = 0
    private var keepAliveJob: Job? = null
    private var autoReconnectJob: Job? = null
    private var lastConnectedWatch: BleWatchDevice? = null
    private var autoReconnectAttempts = 0
    private var isAutoReconnecting = false

    // Set when the user disconnects on purpose; suppresses auto-reconnect
    private var isUserExplicitDisconnect = false

    // True when connected over the Gen2 GATT transport
    var isGen2Connected = false
        internal set

    @Volatile
    private var isAppInForeground = false

    private val _discoveredDevices = MutableStateFlow<List<BleWatchDevice>>(emptyList())
    private val _isScanning = MutableStateFlow(false)
    private val _installProgress = MutableStateFlow(InstallProgress())

    private val v1FrameCounter = AtomicInteger(0)
    private val v1EncryptionCounter = AtomicInteger(0)
    private val v1RxBuffer = ByteArrayOutputStream()
    private val rxBufferLock = Any()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Periodically pings the watch so its link watchdog does not drop the connection
    internal fun startKeepAlive() {
        // Cancelling first keeps a single ping loop alive.
        keepAliveJob?.cancel()
        keepAliveJob = scope.launch(Dispatchers.IO) {
            delay(1000)
            while (isActive) {
                // Pings are skipped while an install runs, so they never interleave with install
                // traffic.
                if (isConnected() && !_installProgress.value.isRunning) {
                    try {
                        // Encrypted once session keys exist, plain before then.
                        val opCode = if (currentSessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN
                        val ping = MiWearProtocol.buildGetBasicStatus()
                        sendL2Frame(Channel.PB, opCode, ping)
                        Log.d(TAG, "Keep-alive ping sent to watch (watchdog refreshed)")
                    } catch (e: Exception) {
                        Log.d(TAG, "Keep-alive error: ${e.message}")
                    }
                }
                delay(10_000)
            }
        }
    }

    // Reconnects to the last watch with a growing backoff, at most 3 attempts, only in foreground
    internal fun scheduleAutoReconnect() {
        val lastWatch = lastConnectedWatch ?: return
        if (isUserExplicitDisconnect || isAutoReconnecting || _installProgress.value.isRunning) return
        if (!isAppInForeground) {
            AppLogger.i(TAG, "App is in background; skipping auto-reconnect to allow Mi Fitness coexistence")
            return
        }
        if (autoReconnectAttempts >= 3) {
            AppLogger.w(TAG, "Auto-reconnect limit (3) reached; yielding link")
            return
        }
        // Only one reconnect job runs at a time.
        autoReconnectJob?.cancel()
        autoReconnectJob = scope.launch(Dispatchers.IO) {
            // Set before the delay so that overlapping calls return early at the guard above.
            isAutoReconnecting = true
            autoReconnectAttempts++
            val backoffMs = autoReconnectAttempts * 800L
            AppLogger.w(
                TAG,
                "Соединение с часами прервано. Попытка восстановления $autoReconnectAttempts/3 через $backoffMs мс..."
            )
            delay(backoffMs)
            // Rechecked after the delay because the user, the link or the foreground state may
            // have changed while waiting.
            if (!isUserExplicitDisconnect && !isConnected() && isAppInForeground) {
                suppressCompanionApps()
                try {
                    connectDevice(lastWatch) { success ->
                        isAutoReconnecting = false
                        if (success) {
                            autoReconnectAttempts = 0
                            AppLogger.i(TAG, "Автоматическое переподключение к ${lastWatch.name} успешно!")
                        } else {
                            // Retries from a new coroutine. The attempt counter is only cleared on
                            // success, so the limit of 3 stops the chain.
                            scope.launch {
                                scheduleAutoReconnect()
                            }
                        }
                    }
                } catch (e: Exception) {
                    isAutoReconnecting = false
                    AppLogger.d(TAG, "Ошибка авто-переподключения: ${e.message}")
                }
            } else {
                isAutoReconnecting = false
            }
        }
    }

    fun isConnected(): Boolean {
        val sock = activeSocket
        if (sock != null && sock.isConnected) return true
        // GATT connected
        if (activeGatt == null) return false
        // If session is established (Gen1 or Gen2) consider connected
        return currentSessionKeys != null || isGen2Connected
    }

    fun getSessionKeys(): SessionKeys? = currentSessionKeys

    private fun nextSeq(): Int {
        val seq = seqCounter
        // Wraps within one byte (0..255), so the value after 255 is 0.
        seqCounter = (seqCounter + 1) and 0xFF
        return seq
    }

    /**
     * Frame and encryption counters and any partial receive data start over together, so none of
     * them carry into a new link.
     */
    private fun resetSeq() {
        seqCounter = 0
        v1FrameCounter.set(0)
        v1EncryptionCounter.set(0)
        synchronized(rxBufferLock) {
            v1RxBuffer.reset()
        }
    }

    fun getBluetoothDevice(mac: String): BluetoothDevice? {
        return try {
            getBluetoothAdapter()?.getRemoteDevice(mac)
        } catch (e: Throwable) {
            AppLogger.d(TAG, "getRemoteDevice error: ${e.message}")
            null
        }
    }

    // Determines whether any Bluetooth connection exists for the device
    fun isDeviceConnected(device: BluetoothDevice): Boolean {
        // 1) Try reflective isConnected()
        try {
            val method = device.javaClass.getMethod("isConnected")
            val res = method.invoke(device)
            if (res is Boolean && res) return true
        } catch (_: Throwable) {
        }

        // 2) Check BluetoothManager.getConnectedDevices(GATT)
        try {
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            if (bm != null) {
                val gattConnected = bm.getConnectedDevices(BluetoothProfile.GATT)
                if (gattConnected.any { it.address.equals(device.address, true) }) return true
            }
        } catch (_: Throwable) {
        }

        // 3) Check BluetoothAdapter profile connection states (HEADSET / A2DP / HID_HOST)
        try {
            val ad = getBluetoothAdapter()
            if (ad != null) {
                for (profile in listOf(
                    BluetoothProfile.HEADSET,
                    BluetoothProfile.A2DP,
                    BluetoothProfile.HID_HOST
                )) {
                    val state = ad.getProfileConnectionState(profile)
                    if (state == BluetoothProfile.STATE_CONNECTED) return true
                }
            }
        } catch (_: Throwable) {
        }

        return false
    }

    // Scan with ScanCallback for non-paired devices
    fun startScan(knownDevices: List<PairedDevice>) {
        val scanner = try {
            getBluetoothAdapter()?.bluetoothLeScanner
        } catch (_: Throwable) {
            null
        }
        if (scanner == null) return
        // A second call while scanning leaves the running scan and the list untouched.
        if (_isScanning.value) return

        // Start with bonded devices
        val bonded = try {
            getBluetoothAdapter()?.bondedDevices ?: emptySet()
        } catch (_: Throwable) {
            emptySet()
        }
        // Bonded devices are listed first with RSSI 0. The name comes from the device, then the
        // matching known device, then the default.
        val initial = bonded.map { bd ->
            val known = knownDevices.find { it.mac.equals(bd.address, true) }
            BleWatchDevice(
                bd,
                (runCatching { bd.name }.getOrNull() ?: known?.name ?: "Xiaomi Watch"),
                bd.address,
                0,
                known
            )
        }
        _discoveredDevices.value = initial

        _isScanning.value = true
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val newScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val bd = result.device
                val known = knownDevices.find { it.mac.equals(bd.address, true) }
                val name = runCatching { bd.name }.getOrNull() ?: known?.name ?: "Xiaomi Watch"
                val found = BleWatchDevice(bd, name, bd.address, result.rssi, known)
                // Replaces any entry with the same MAC (case-insensitive), so each device appears
                // once with its latest RSSI.
                _discoveredDevices.value =
                    _discoveredDevices.value.filterNot { it.mac.equals(bd.address, true) } + found
            }
        }

        try {
            scanner.startScan(null, settings, newScanCallback)
        } catch (e: Throwable) {
            AppLogger.e(TAG, "Cannot start BLE scan: ${e.message}")
            // The flag is cleared on failure so a later call can try again.
            _isScanning.value = false
            return
        }

        // The scan stops itself after 12 seconds.
        scope.launch {
            delay(12_000)
            stopScan(newScanCallback)
        }
    }

    fun stopScan(callback: ScanCallback? = null) {
        // Without a callback no scan is stopped and only the flag is cleared. With no scanner the
        // flag stays unchanged.
        getBluetoothAdapter()?.bluetoothLeScanner?.let {
            try {
                if (callback != null) it.stopScan(callback)
            } catch (_: Exception) {
            }
            _isScanning.value = false
        }
    }
}
