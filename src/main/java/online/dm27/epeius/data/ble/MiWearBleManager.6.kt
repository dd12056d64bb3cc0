package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.InstallProgress

class MiWearBleManager(internal val context: Context) {

    internal val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)
    internal val _installProgress = MutableStateFlow(InstallProgress())

    private val streamLock = Any()
    internal var activeGatt: BluetoothGatt? = null
    internal var isUserExplicitDisconnect: Boolean = false
    private var pbWriteChara: BluetoothGattCharacteristic? = null
    private var massWriteChara: BluetoothGattCharacteristic? = null
    private var keepAliveJob: Job? = null
    private var sppOutStream: OutputStream? = null

    // Default chunk size until an MTU has been negotiated
    internal var negotiatedMtu: Int = 23

    // Listeners for asynchronous GATT read callbacks, keyed by lowercase characteristic UUID
    private val charReadListeners = ConcurrentHashMap<String, (ByteArray?) -> Unit>()

    /**
     * No dispatcher is given, so coroutines launched here, including the timeout, run on
     * Dispatchers.Default and not on the main thread.
     */
    internal val scope = CoroutineScope(Job())

    /**
     * The callback reports exactly once per call: the timeout, a failure or disconnect, and the
     * end of discovery all race on responded, and only the first compareAndSet wins.
     */
    fun connectGatt(bleDevice: BleWatchDevice, onConnected: (Boolean) -> Unit) {
        val responded = AtomicBoolean(false)

        // Overall connection & service discovery timeout
        scope.launch {
            // One 10-second budget covers connect, MTU exchange and service discovery together.
            // Once any path has responded, this timer does nothing when it fires.
            delay(10000L)
            if (responded.compareAndSet(false, true)) {
                android.util.Log.w("MiWearBleManager", "GATT connection/discovery timed out after 10 seconds")
                activeGatt?.close()
                activeGatt = null
                _connectedDevice.value = null
                onConnected(false)
            }
        }

        val gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                android.util.Log.i("MiWearBleManager", "GATT state change: status=$status, newState=$newState")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        activeGatt = gatt
                        // Request MTU 512; discover services directly if the request is not accepted
                        android.util.Log.i("MiWearBleManager", "GATT connected, requesting MTU 512...")
                        // onMtuChanged starts discovery when the request is accepted. Calling
                        // discoverServices here as well would start discovery twice.
                        val requested = gatt.requestMtu(512)
                        android.util.Log.i("MiWearBleManager", "gatt.requestMtu(512) returned $requested")
                        if (!requested) {
                            gatt.discoverServices()
                        }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        android.util.Log.w("MiWearBleManager", "GATT disconnected")
                        // Release GATT client resources
                        try {
                            gatt.close()
                        } catch (e: Exception) {
                        }
                        keepAliveJob?.cancel()
                        _connectedDevice.value = null
                        // After a successful connect, responded is already true, so a later drop
                        // does not call onConnected again. Only the reconnect logic below reacts.
                        if (responded.compareAndSet(false, true)) {
                            onConnected(false)
                        }

                        // Reconnect automatically if the drop was not user-initiated and no install is running
                        if (!isUserExplicitDisconnect && !_installProgress.value.isRunning) {
                            scheduleAutoReconnect()
                        }
                    }
                } else {
                    // A non-success status closes the client and reports failure but never
                    // schedules a reconnect, unlike a clean disconnect.
                    android.util.Log.w("MiWearBleManager", "GATT connection failed with status: $status")
                    try {
                        gatt.close()
                    } catch (e: Exception) {
                    }
                    _connectedDevice.value = null
                    if (responded.compareAndSet(false, true)) {
                        onConnected(false)
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                // On a failed exchange the size falls back to 247, not to the initial 23.
                negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 247
                android.util.Log.i("MiWearBleManager", "Negotiated MTU: $negotiatedMtu, starting service discovery...")
                gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val services = gatt.services
                android.util.Log.i("MiWearBleManager", "onServicesDiscovered: status=$status, servicesCount=${services.size}")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (svc in services) {
                        val sUuid = svc.uuid.toString().lowercase()
                        android.util.Log.d("MiWearBleManager", "GATT Service: $sUuid")
                        for (chara in svc.characteristics) {
                            val cUuid = chara.uuid.toString().lowercase()
                            val props = chara.properties
                            val canWrite = (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                           (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                            val canNotify = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                            (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                            android.util.Log.d("MiWearBleManager", "   Characteristic: $cUuid [write=$canWrite, notify=$canNotify, props=$props]")
                        }
                    }

                    // Match the Xiaomi GATT characteristics in the candidate services
                    var txChara: BluetoothGattCharacteristic? = null
                    var rxChara: BluetoothGattCharacteristic? = null

                    for (svc in services) {
                        val sUuid = svc.uuid.toString().lowercase()
                        // The UUID checks are substring matches on the lowercase string form, so a
                        // fragment counts wherever it appears in the UUID.
                        if (sUuid.contains("fe95") || sUuid.contains("0050") || sUuid.contains("fdab") || sUuid.contains("0100")) {
                            for (chara in svc.characteristics) {
                                val cUuid = chara.uuid.toString().lowercase()
                                val props = chara.properties
                                val canWrite = (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                               (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                                val canNotify = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                                (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

                                // Write (TX) and notify (RX) characteristics
                                if (canWrite && (cUuid.contains("0052") || cUuid.contains("005f") || cUuid.contains("0101") || cUuid.contains("0002"))) {
                                    // In this pass, a later matching characteristic replaces an
                                    // earlier one, so the last match wins.
                                    txChara = chara
                                }
                                if (canNotify && (cUuid.contains("0051") || cUuid.contains("005e") || cUuid.contains("0102") || cUuid.contains("0003"))) {
                                    rxChara = chara
                                }
                                // Mass write characteristic (0055 or 0103)
                                if (canWrite && (cUuid.contains("0055") || cUuid.contains("0103"))) {
                                    massWriteChara = chara
                                }
                            }
                        }
                    }

                    // Fallback: search all services if either characteristic was not found
                    if (txChara == null || rxChara == null) {
                        // This pass only fills slots that are still null, so here the first match
                        // wins and matches from the preferred services are kept.
                        for (svc in services) {
                            for (chara in svc.characteristics) {
                                val cUuid = chara.uuid.toString().lowercase()
                                val props = chara.properties
                                val canWrite = (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                               (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                                val canNotify = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                                (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

                                if (txChara == null && canWrite && (cUuid.contains("0052") || cUuid.contains("005f") || cUuid.contains("0101") || cUuid.contains("0002"))) {
                                    txChara = chara
                                }
                                if (rxChara == null && canNotify && (cUuid.contains("0051") || cUuid.contains("005e") || cUuid.contains("0102") || cUuid.contains("0003"))) {
                                    rxChara = chara
                                }
                                if (massWriteChara == null && canWrite && (cUuid.contains("0055") || cUuid.contains("0103"))) {
                                    massWriteChara = chara
                                }
                            }
                        }
                    }

                    if (txChara != null && rxChara != null) {
                        pbWriteChara = txChara
                        massWriteChara = txChara
                        android.util.Log.i("MiWearBleManager", "Matched GATT TX: ${txChara.uuid}, RX: ${rxChara.uuid}")

                        // Enable notifications on rxChara
                        gatt.setCharacteristicNotification(rxChara, true)
                        // If the descriptor is missing, notifications are enabled only on the
                        // local side, and the connection is still reported as successful.
                        val desc = rxChara.getDescriptor(CLIENT_CONFIG_DESCRIPTOR)
                        if (desc != null) {
                            // API 33 and later take the value as an argument and return a status
                            // code. Older releases read it from desc.value and return a Boolean.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                val res = gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                android.util.Log.i("MiWearBleManager", "CCCD writeDescriptor (TIRAMISU) returned status $res")
                            } else {
                                @Suppress("DEPRECATION")
                                desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                @Suppress("DEPRECATION")
                                val res = gatt.writeDescriptor(desc)
                                android.util.Log.i("MiWearBleManager", "CCCD writeDescriptor returned $res")
                            }
                        }

                        // Success is reported without waiting for onDescriptorWrite, so the
                        // notification subscription may still be in flight when the caller starts
                        // sending.
                        if (responded.compareAndSet(false, true)) {
                            onConnected(true)
                        }
                    } else {
                        android.util.Log.w("MiWearBleManager", "Could not find matching Xiaomi GATT characteristics (write=$txChara, notify=$rxChara)")
                        if (responded.compareAndSet(false, true)) {
                            onConnected(false)
                        }
                    }
                } else {
                    android.util.Log.w("MiWearBleManager", "Service discovery failed with status $status")
                    if (responded.compareAndSet(false, true)) {
                        onConnected(false)
                    }
                }
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                android.util.Log.i("MiWearBleManager", "onDescriptorWrite for ${descriptor.uuid}: status=$status")
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // Devices below API 33 get the deprecated overload and newer ones get the overload
                // below. Both lowercase the UUID so that it matches the charReadListeners keys.
                val value = characteristic.value
                val charUuid = characteristic.uuid.toString().lowercase()
                android.util.Log.d("MiWearBleManager", "onCharacteristicRead (compat): $charUuid, status=$status, len=${value?.size ?: 0}")
                charReadListeners[charUuid]?.invoke(value)
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                val charUuid = characteristic.uuid.toString().lowercase()
                android.util.Log.d("MiWearBleManager", "onCharacteristicRead: $charUuid, status=$status, len=${value.size}")
                charReadListeners[charUuid]?.invoke(value)
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                // A null value is dropped and never reaches handleIncomingGattBytes.
                val value = characteristic.value ?: return
                handleIncomingGattBytes(characteristic, value)
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                handleIncomingGattBytes(characteristic, value)
            }
        }

        // autoConnect is false and the LE transport is forced, so this is a single direct attempt
        // bounded by the timeout above. activeGatt is assigned here and again in
        // onConnectionStateChange.
        activeGatt = bleDevice.device.connectGatt(context, false, gattCallback, android.bluetooth.BluetoothDevice.TRANSPORT_LE)
    }

    @Suppress("DEPRECATION")
    private fun sendAck(seq: Int) {
        try {
            val ackPkt = L1Packet(
                PktType.ACK,
                false,
                seq and 0xFF,
                0,
                0,
                ByteArray(0)
            ).encode()

            val sock = sppOutStream
            if (sock != null) {
                // Write over RFCOMM stream
                synchronized(streamLock) {
                    sock.write(ackPkt)
                    sock.flush()
                }
            } else {
                // Write over GATT
                val gatt = activeGatt
                val chara = pbWriteChara
                if (gatt != null && chara != null) {
                    writeRawGatt(gatt, chara, ackPkt)
                }
            }
            android.util.Log.d("MiWearBleManager", "Sent L1 ACK for seq $seq")
        } catch (e: Exception) {
            android.util.Log.w("MiWearBleManager", "Failed to send L1 ACK for seq $seq: ${e.message}")
        }
    }

}
