package online.dm27.epeius.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.InstallProgress

/**
 * Connection and authentication manager for Xiaomi watches, over Bluetooth Classic SPP
 * with a BLE GATT fallback.
 */
class MiWearBleManager {

    private var activeAuthKey: String = ""
    private var activeConnectJob: Job? = null
    private var activeSocket: BluetoothSocket? = null
    private var autoReconnectJob: Job? = null
    private var currentSessionKeys: SessionKeys? = null
    private var isSppV1: Boolean = false
    private var isUserExplicitDisconnect: Boolean = false
    private var lastConnectedWatch: BleWatchDevice? = null
    private var sessionConfigDeferred: CompletableDeferred<Unit>? = null
    private var sppInStream: InputStream? = null
    private var sppOutStream: OutputStream? = null

    private val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)
    private val _isConnecting = MutableStateFlow(false)
    private val _connectionStatus = MutableStateFlow("")
    private val _installProgress = MutableStateFlow(InstallProgress())
    private val streamLock = Any()
    private val v1FrameCounter = AtomicInteger(0)
    private val v1EncryptionCounter = AtomicInteger(0)
    private val connectWaiters = mutableListOf<(Boolean) -> Unit>()
    private val connectLock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @SuppressLint("MissingPermission")
    fun connectDevice(bleDevice: BleWatchDevice, forceGatt: Boolean, onConnected: (Boolean) -> Unit) {
        Log.i("MiWearBleManager", "Entering connectDevice for ${bleDevice.name} (${bleDevice.mac}) [forceGatt=$forceGatt]")
        
        // The watch is recorded and the user-disconnect flag cleared before any early return, so
        // even a reused connection counts as the last connected watch and is not treated as a user
        // disconnect. Any pending auto-reconnect is cancelled so it cannot race this attempt.
        lastConnectedWatch = bleDevice
        isUserExplicitDisconnect = false
        autoReconnectJob?.cancel()
        autoReconnectJob = null

        // Skip if already connected and authenticated to this exact watch
        if (isConnected && currentSessionKeys != null && _connectedDevice.value?.mac.equals(bleDevice.mac, ignoreCase = true)) {
            // This path calls the callback at once on the caller's thread. The other paths deliver
            // it on the Main dispatcher.
            android.util.Log.i("MiWearBleManager", "Already connected & authenticated to ${bleDevice.mac}, reusing existing connection")
            onConnected(true)
            return
        }

        // Debounce: if a connect is already in progress, queue the callback
        synchronized(connectLock) {
            // The callback is queued before the running-job check. A second call during an attempt
            // only adds its callback, and the running job reports to it. Otherwise the new job's
            // finishConnection delivers it together with any callbacks still queued.
            connectWaiters.add(onConnected)
            val existing = activeConnectJob
            if (existing != null && existing.isActive) {
                android.util.Log.i("MiWearBleManager", "Connection already in progress for ${bleDevice.mac}, registered waiter (${connectWaiters.size} total)")
                return // New callback will fire when the ongoing connection finishes
            }
        }

        // Bands (other than Pro models and watches) skip Bluetooth Classic SPP and use BLE GATT directly.
        val isBleOnlyDevice = bleDevice.name.contains("Band", ignoreCase = true) &&
                !bleDevice.name.contains("Pro", ignoreCase = true) &&
                !bleDevice.name.contains("Watch", ignoreCase = true)

        // Suppress companion apps before opening the Bluetooth connection
        if (!isBleOnlyDevice) {
            suppressCompanionApps()
        }

        // Fully tear down any existing/stale connections and prepare for new handshake
        disconnect(userExplicit = false)
        resetSeq()
        currentSessionKeys = null
        activeAuthKey = bleDevice.pairedDevice?.encryptKey?.takeIf { !it.isNullOrBlank() } ?: ""

        activeConnectJob = scope.launch(Dispatchers.IO) {
            var isSuccess = false

            // Helper to finish connection attempt and invoke registered callbacks
            val finishConnection = suspend {
                _isConnecting.value = false
                _connectionStatus.value = ""
                // The list is copied and cleared under connectLock, so every callback fires
                // exactly once. A callback added after the copy is delivered by a later attempt.
                val waiters = synchronized(connectLock) {
                    val copy = connectWaiters.toList()
                    connectWaiters.clear()
                    copy
                }
                withContext(Dispatchers.Main) {
                    waiters.forEach { it(isSuccess) }
                }
            }

            try {
                _isConnecting.value = true
                _connectionStatus.value = "Подключение к ${bleDevice.name.trim()}..."

                // Gen 2 watches (Xiaomi Watch S1, S1 Active)
                if (isGen2Device(bleDevice)) {
                    Log.i("MiWearBleManager", "Device ${bleDevice.name} is Gen 2 (Xiaomi Watch S1 / S1 Active). Connecting via unified Xiaomi SPP/BLE...")
                    AppLogger.i("MiWearBleManager", "Обнаружены часы Gen 2 (${bleDevice.name}). Подключение через единый Xiaomi протокол...")
                }

                // Forced BLE GATT path
                if (forceGatt) {
                    Log.i("MiWearBleManager", "Proceeding with BLE GATT connection (forceGatt=true)...")
                    val gattConnectDeferred = CompletableDeferred<Boolean>()
                    // gattConnect is started on the Main dispatcher, and its result arrives
                    // through the deferred. This coroutine waits for it on IO. If the deferred is
                    // never completed, the attempt never finishes.
                    withContext(Dispatchers.Main) {
                        gattConnect(bleDevice, gattConnectDeferred)
                    }
                    val gattSuccess = gattConnectDeferred.await()

                    if (gattSuccess) {
                        _connectionStatus.value = "Подтвердите запрос на экране часов..."
                        updateInstallProgress(_installProgress.value.copy(
                            progress = 0.12f,
                            statusText = "Подтвердите запрос на экране часов..."
                        ))
                        
                        val authSuccess = authenticateWithWatch(activeAuthKey)
                        if (authSuccess) {
                            withContext(Dispatchers.Main) {
                                onGattSuccess(bleDevice)
                            }
                            // This must be set before return@launch, because finishConnection in
                            // finally passes it to the waiters.
                            isSuccess = true
                            return@launch
                        } else {
                            disconnect()
                            withContext(Dispatchers.Main) {
                                onGattAuthFailed()
                            }
                            return@launch
                        }
                    } else {
                        disconnect()
                        return@launch
                    }
                }

                // Strategy 1: Bluetooth Classic SPP
                Log.i("MiWearBleManager", "Strategy 1: Attempting Bluetooth Classic SPP connection to ${bleDevice.name}...")
                
                // BLE-only devices get no SPP socket and fall through to the GATT fallback below.
                val sppSocket = if (isBleOnlyDevice) null else tryConnectSpp(bleDevice.device)
                
                if (sppSocket != null) {
                    Log.i("MiWearBleManager", "Connected to watch via Bluetooth Classic SPP!")
                    // Watch 4 uses the V1 SPP transport; restart its counters
                    if (bleDevice.name.contains("Watch 4", ignoreCase = true)) {
                        isSppV1 = true
                        // Both V1 counters restart at zero for each new SPP session.
                        v1FrameCounter.set(0)
                        v1EncryptionCounter.set(0)
                    }
                    activeSocket = sppSocket
                    sppInStream = sppSocket.inputStream
                    sppOutStream = sppSocket.outputStream
                    
                    // The deferred is created before the reader starts, so the reader can complete
                    // it for this session.
                    sessionConfigDeferred = CompletableDeferred()

                    // Start reader coroutine
                    startSppReader()

                    // Send AstroBox hello packet
                    try {
                        Log.i("MiWearBleManager", "Sending AstroBox SPP hello packet...")
                        // Writes are serialized on streamLock so they cannot interleave with other
                        // writers on the same stream.
                        synchronized(streamLock) {
                            sppOutStream?.write(HELLO_PACKET)
                            sppOutStream?.flush()
                        }
                    } catch (ex: Exception) {
                        Log.w("MiWearBleManager", "Failed sending SPP hello: ${ex.message}")
                    }

                    // Wait up to 3 s for the SPP session handshake
                    withTimeoutOrNull(3000) {
                        sppHandshake()
                    }

                    Log.i("MiWearBleManager", "SPP session handshake finished. Authenticating with watch...")
                    _connectionStatus.value = "Подтвердите запрос на экране часов..."
                    updateInstallProgress(_installProgress.value.copy(
                        progress = 0.12f,
                        statusText = "Подтвердите запрос на экране часов..."
                    ))

                    // Secure connection handshake
                    val authSuccess = authenticateWithWatch(activeAuthKey)
                    if (authSuccess) {
                        AppLogger.i("MiWearBleManager", "Watch successfully authenticated! Session keys active.")
                        withContext(Dispatchers.Main) {
                            onSppAuthenticated(bleDevice)
                        }
                        isSuccess = true
                        return@launch
                    } else {
                        AppLogger.w("MiWearBleManager", "Watch authentication failed or not confirmed on watch screen!")
                        disconnect()
                        withContext(Dispatchers.Main) {
                            onSppAuthFailed()
                        }
                        return@launch
                    }
                } else {
                    AppLogger.w("MiWearBleManager", "SPP connection unavailable or failed. Falling back to BLE GATT...")
                }

                // Strategy 2: BLE GATT fallback
                val gattConnectDeferred = CompletableDeferred<Boolean>()
                withContext(Dispatchers.Main) {
                    gattConnect(bleDevice, gattConnectDeferred)
                }
                val gattSuccess = gattConnectDeferred.await()
                
                if (gattSuccess) {
                    _connectionStatus.value = "Подтвердите запрос на экране часов..."
                    updateInstallProgress(_installProgress.value.copy(
                        progress = 0.12f,
                        statusText = "Подтвердите запрос на экране часов..."
                    ))

                    val authSuccess = authenticateWithWatch(activeAuthKey)
                    if (authSuccess) {
                        AppLogger.i("MiWearBleManager", "Watch successfully authenticated via BLE GATT! Session keys active.")
                        withContext(Dispatchers.Main) {
                            onGattFallbackSuccess(bleDevice)
                        }
                        isSuccess = true
                        return@launch
                    } else {
                        disconnect()
                        withContext(Dispatchers.Main) {
                            onGattFallbackAuthFailed()
                        }
                        return@launch
                    }
                } else {
                    disconnect()
                    withContext(Dispatchers.Main) {
                        onGattFallbackFailed()
                    }
                    return@launch
                }
            } catch (e: Exception) {
                android.util.Log.w("MiWearBleManager", "connectDevice failed: ${e.message}")
                disconnect()
                isSuccess = false
            } finally {
                finishConnection()
            }
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun unpairDevice(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        try {
            // removeBond is a hidden BluetoothDevice API
            device.javaClass.getMethod("removeBond").invoke(device) as Boolean
        } catch (e: Exception) {
            Log.w("MiWearBleManager", "unpairDevice failed: ${e.message}")
            false
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun rebondDevice(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        try {
            // createBond returns false when bonding cannot be started. Exceptions are also mapped
            // to false.
            device.createBond()
        } catch (e: Exception) {
            Log.w("MiWearBleManager", "rebondDevice failed: ${e.message}")
            false
        }
    }

}
