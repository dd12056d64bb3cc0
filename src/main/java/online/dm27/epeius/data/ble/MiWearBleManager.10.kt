package online.dm27.epeius.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice

class MiWearBleManager {

    @SuppressLint("MissingPermission")
    private fun writeRawGatt(gatt: BluetoothGatt, chara: BluetoothGattCharacteristic, data: ByteArray) {
        // API 33+ takes the bytes directly and returns a status code. Older APIs write the value
        // stored on the characteristic and return a boolean.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val status = gatt.writeCharacteristic(chara, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("MiWearBleManager", "writeCharacteristic returned non-success status: $status")
            }
        } else {
            @Suppress("DEPRECATION")
            chara.value = data
            @Suppress("DEPRECATION")
            chara.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            val ok = gatt.writeCharacteristic(chara)
            if (!ok) {
                Log.w("MiWearBleManager", "writeCharacteristic returned false")
            }
        }
    }

    internal val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)

    internal var activeGatt: BluetoothGatt? = null
    private var activeSocket: BluetoothSocket? = null
    private var sppInStream: InputStream? = null
    private var sppOutStream: OutputStream? = null
    private var sppReadJob: Job? = null
    private var currentSessionKeys: SessionKeys? = null
    private var isSppV1 = false

    private var autoReconnectJob: Job? = null
    private var keepAliveJob: Job? = null
    private var activeConnectJob: Job? = null
    internal var isUserExplicitDisconnect = false

    // Gen 2 state
    internal var isGen2Connected = false
    internal var gen2WriteChar: BluetoothGattCharacteristic? = null
    internal var gen2NotifyChar: BluetoothGattCharacteristic? = null
    /**
     * Keyed by expected response cmdId. The key -1 is the catch-all waiter.
     */
    internal val gen2ResponseDeferredMap = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()

    private val v1RxBuffer = ByteArrayOutputStream()
    // Guards rxBuffer and v1RxBuffer
    private val rxBufferLock = Any()
    private val rxBuffer = ByteArrayOutputStream()
    internal val pendingRequests = ConcurrentHashMap<Pair<Int, Int>, CompletableDeferred<ByteArray>>()

    fun disconnect(userExplicit: Boolean = true) {
        // A non-explicit disconnect leaves the reconnect job and flag untouched, so auto-reconnect
        // can still run.
        if (userExplicit) {
            isUserExplicitDisconnect = true
            autoReconnectJob?.cancel()
            autoReconnectJob = null
        }
        keepAliveJob?.cancel()
        keepAliveJob = null
        activeConnectJob?.cancel()
        activeConnectJob = null

        // SPP Teardown
        sppReadJob?.cancel()
        sppReadJob = null
        // Each close is wrapped on its own, so one failure does not skip the rest of the teardown.
        try { sppInStream?.close() } catch (_: Exception) {}
        try { sppOutStream?.close() } catch (_: Exception) {}
        try { activeSocket?.close() } catch (_: Exception) {}
        activeSocket = null
        sppInStream = null
        sppOutStream = null

        // Gen 2 Teardown
        isGen2Connected = false
        gen2WriteChar = null
        gen2NotifyChar = null
        gen2ResponseDeferredMap.values.forEach { it.cancel() }
        gen2ResponseDeferredMap.clear()

        // GATT Teardown
        try {
            // Disconnect runs before close. After close the handle cannot be used again, so it is
            // dropped.
            activeGatt?.disconnect()
        } catch (_: Exception) {}
        try {
            activeGatt?.close()
        } catch (_: Exception) {}
        activeGatt = null

        _connectedDevice.value = null
        currentSessionKeys = null
        isSppV1 = false
        // Buffers are reset under the same lock that guards them elsewhere.
        synchronized(rxBufferLock) {
            rxBuffer.reset()
            v1RxBuffer.reset()
        }
        pendingRequests.clear()
    }

    /**
     * Determines if a scanned or paired BLE device is a Gen 2 watch.
     */
    fun isGen2Device(bleDevice: BleWatchDevice?): Boolean {
        // A missing paired device or model becomes "", which matches none of the checks. For
        // example, "Xiaomi Watch S1 Active" returns true, while a name also containing "s3" relies
        // only on the model checks.
        if (bleDevice == null) return false
        val scanName = bleDevice.name.lowercase()
        val pairedModel = bleDevice.pairedDevice?.model?.lowercase() ?: ""
        val pairedName = bleDevice.pairedDevice?.name?.lowercase() ?: ""

        // Is the device a Gen 2 watch (M2112/M2113) or specifically identified as Gen 2?
        return pairedModel.contains("m2112") || pairedModel.contains("m2113") || pairedModel.contains("gen2") ||
                scanName.contains("m2112") || scanName.contains("m2113") || scanName.contains("gen2") ||
                pairedName.contains("m2112") || pairedName.contains("m2113") || pairedName.contains("gen2") ||
                
                // Is it a "Watch S1" WITHOUT any generation 3/4/5 identification?
                // If its scan or paired name contains "s1" or "watch s1", but NOT "s3", "s4", or "s5",
                // we assume it is a Watch S1 (Gen 2).
                ((scanName.contains("s1") || scanName.contains("watch s1")) && 
                 !scanName.contains("s3") && !scanName.contains("s4") && !scanName.contains("s5")) ||
                ((pairedName.contains("s1") || pairedName.contains("watch s1")) && 
                 !pairedName.contains("s3") && !pairedName.contains("s4") && !pairedName.contains("s5"))
    }

    internal fun handleIncomingGattBytes(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val uuidStr = characteristic.uuid.toString().lowercase()
        // If it came from an FEE1 notify characteristic or starts with the AA 55 header, treat as Gen 2
        if (uuidStr.contains("fee1") || (value.size >= 2 && value[0] == 0xAA.toByte() && value[1] == 0x55.toByte())) {
            onGen2Notification(characteristic, value)
        } else {
            onRawNotification(value)
        }
    }

    private fun onGen2Notification(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        val parsed = Gen2BleProtocol.parseFrame(data)
        if (parsed == null) {
            AppLogger.w("MiWearBleManager", "Gen 2 frame CRC/format invalid: ${XiaomiCrypto.toHex(data)}")
            return
        }
        val (cmdId, payload) = parsed
        AppLogger.i("MiWearBleManager", String.format("Gen 2 Frame RX: cmd=0x%04X, payloadLen=${payload.size}", cmdId))

        // Look up the deferred waiting for this command
        val deferred = gen2ResponseDeferredMap.remove(cmdId)
        // The entry is removed before it is completed, so a later frame with the same cmdId cannot
        // reach an already answered waiter. If no waiter is registered for cmdId, or it is already
        // completed, the frame goes to the -1 catch-all instead.
        if (deferred != null && !deferred.isCompleted) {
            deferred.complete(payload)
        } else {
            // Check for generic catch-all pending action (-1)
            val catchAll = gen2ResponseDeferredMap.remove(-1)
            if (catchAll != null && !catchAll.isCompleted) {
                catchAll.complete(payload)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeGen2Data(gatt: BluetoothGatt, chara: BluetoothGattCharacteristic, data: ByteArray) {
        // Try WRITE_NO_RESPONSE (fast) if supported, else write with response
        val writeType = if ((chara.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val status = gatt.writeCharacteristic(chara, data, writeType)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("MiWearBleManager", "Gen 2 writeCharacteristic status: $status")
            }
        } else {
            @Suppress("DEPRECATION")
            chara.value = data
            @Suppress("DEPRECATION")
            chara.writeType = writeType
            @Suppress("DEPRECATION")
            val ok = gatt.writeCharacteristic(chara)
            if (!ok) {
                Log.w("MiWearBleManager", "Gen 2 writeCharacteristic returned false")
            }
        }
    }

    /**
     * Returns true once the write is issued. A failed write status is only logged.
     */
    internal suspend fun sendGen2Command(cmd: Int, payload: ByteArray = ByteArray(0)): Boolean {
        val gatt = activeGatt ?: return false
        val writeChar = gen2WriteChar ?: return false
        val frame = Gen2BleProtocol.buildFrame(cmd, payload)
        writeGen2Data(gatt, writeChar, frame)
        return true
    }

    internal suspend fun sendGen2Request(cmd: Int, payload: ByteArray = ByteArray(0), expectCmd: Int? = null, timeoutMs: Long = 7000): ByteArray? {
        val gatt = activeGatt ?: return null
        val writeChar = gen2WriteChar ?: return null

        val responseDeferred = CompletableDeferred<ByteArray>()
        // With no expectCmd, the request waits on -1, which onGen2Notification completes with any
        // frame that has no waiter of its own.
        val expectKey = expectCmd ?: -1
        // The waiter is registered before the frame is written, so a reply that arrives before the
        // await still finds it. Putting a key again replaces the earlier deferred, which is then
        // only ended by its timeout.
        gen2ResponseDeferredMap[expectKey] = responseDeferred

        val frame = Gen2BleProtocol.buildFrame(cmd, payload)
        AppLogger.d("MiWearBleManager", String.format("Gen 2 Frame TX: cmd=0x%04X, frameLen=${frame.size}", cmd))
        writeGen2Data(gatt, writeChar, frame)

        return try {
            withTimeout(timeoutMs) {
                responseDeferred.await()
            }
        } catch (e: TimeoutCancellationException) {
            gen2ResponseDeferredMap.remove(expectKey)
            AppLogger.w("MiWearBleManager", String.format("Gen 2 timeout waiting for response to cmd 0x%04X (expected 0x%04X)", cmd, expectKey))
            null
        } catch (e: Exception) {
            gen2ResponseDeferredMap.remove(expectKey)
            AppLogger.w("MiWearBleManager", String.format("Gen 2 error waiting for cmd 0x%04X: ${e.message}", cmd))
            null
        }
    }

    internal suspend fun authenticateGen2(authKeyHex: String): Boolean = withContext(Dispatchers.IO) {
        true
    }

    private suspend fun connectDeviceGen2(bleDevice: BleWatchDevice, authKeyHex: String): Boolean = withContext(Dispatchers.IO) {
        authenticateGen2(authKeyHex)
    }
}
