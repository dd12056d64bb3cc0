package online.dm27.epeius.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import online.dm27.epeius.data.logging.AppLogger

@SuppressLint("MissingPermission")
@Singleton
class MiWearBleManager @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Tries to open an SPP socket to the device: secure and insecure SDP records, then RFCOMM
     * channel 1 by reflection (secure and insecure), then an SPP UUID found by SDP discovery.
     * Returns null if every attempt fails.
     */
    @SuppressLint("MissingPermission")
    private suspend fun tryConnectSpp(dev: BluetoothDevice): BluetoothSocket? {
        val adapter = getBluetoothAdapter()
        // Discovery is cancelled first because RFCOMM connect() is slow or fails while the adapter
        // is discovering.
        if (adapter?.isDiscovering == true) {
            try { adapter.cancelDiscovery() } catch (_: Exception) {}
        }
        // dev is already a BluetoothDevice; get fresh object from adapter
        val targetDev = adapter?.getRemoteDevice(dev.address) ?: dev

        // Each connect runs under withTimeout; a failed socket is closed before the next attempt.
        // 1) Secure
        var sock1: BluetoothSocket? = null
        try {
            AppLogger.i("MiWearBleManager", "Attempting secure RFCOMM SDP connection to ${targetDev.address} ($SPP_UUID)...")
            sock1 = targetDev.createRfcommSocketToServiceRecord(SPP_UUID)
            // SDP-record attempts allow 7 s; the channel-1 and discovered-UUID attempts allow 6 s.
            withTimeout(7_000L) { sock1?.connect() }
            AppLogger.i("MiWearBleManager", "SPP socket successfully connected via secure SDP record!")
            return sock1
        } catch (e: Exception) {
            // Each failed socket is closed before the next attempt, so only a returned socket is
            // ever left open.
            try { sock1?.close() } catch (_: Exception) {}
            AppLogger.w("MiWearBleManager", "Secure RFCOMM socket failed: ${e.message}, trying insecure...")
        }

        // 2) Insecure — same timeout
        var sock2: BluetoothSocket? = null
        try {
            sock2 = targetDev.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
            withTimeout(7_000L) { sock2?.connect() }
            AppLogger.i("MiWearBleManager", "SPP socket successfully connected via insecure SDP record!")
            return sock2
        } catch (e: Exception) {
            try { sock2?.close() } catch (_: Exception) {}
            AppLogger.w("MiWearBleManager", "Insecure RFCOMM socket failed: ${e.message}")
        }

        // 3) Secure RFCOMM on channel 1 via reflection.
        var sock3: BluetoothSocket? = null
        try {
            AppLogger.i("MiWearBleManager", "Attempting direct RFCOMM socket on channel 1...")
            // If the method is missing or inaccessible, getMethod or invoke throws, the catch
            // below logs it, and the next attempt runs.
            val m = targetDev.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            sock3 = m.invoke(targetDev, 1) as BluetoothSocket
            withTimeout(6_000L) { sock3?.connect() }
            AppLogger.i("MiWearBleManager", "SPP socket connected via RFCOMM channel 1 reflection!")
            return sock3
        } catch (e: Exception) {
            try { sock3?.close() } catch (_: Exception) {}
            AppLogger.w("MiWearBleManager", "RFCOMM channel 1 failed: ${e.message}")
        }

        // 4) Insecure RFCOMM on channel 1 via reflection.
        var sock4: BluetoothSocket? = null
        try {
            val m = targetDev.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType)
            sock4 = m.invoke(targetDev, 1) as BluetoothSocket
            withTimeout(6_000L) { sock4?.connect() }
            AppLogger.i("MiWearBleManager", "SPP socket connected via insecure RFCOMM channel 1 reflection!")
            return sock4
        } catch (e: Exception) {
            try { sock4?.close() } catch (_: Exception) {}
            AppLogger.d("MiWearBleManager", "Insecure RFCOMM channel 1 failed: ${e.message}")
        }

        // 5) Fetch the device's UUIDs via SDP, pick the first one starting with "00001101"
        // and retry with it.
        var sock5: BluetoothSocket? = null
        try {
            targetDev.fetchUuidsWithSdp()
            // fetchUuidsWithSdp() only starts the query, and its results arrive later by
            // broadcast. After the 250 ms wait, uuids may still hold an older cached list or null;
            // null becomes empty.
            delay(250)

            val uuids = targetDev.uuids.orEmpty()
            val sppUuid = uuids.firstOrNull { it.uuid.toString().startsWith("00001101", ignoreCase = true) }?.uuid
                ?: return null
            AppLogger.i("MiWearBleManager", "Retrying SPP via discovered SDP UUID: $sppUuid")

            // If creating the secure socket throws, an insecure socket is made for the same UUID
            // instead.
            sock5 = runCatching { targetDev.createRfcommSocketToServiceRecord(sppUuid) }.getOrNull()
                ?: targetDev.createInsecureRfcommSocketToServiceRecord(sppUuid)
            withTimeout(6_000L) { sock5?.connect() }
            AppLogger.i("MiWearBleManager", "SPP socket connected via discovered SDP UUID!")
            return sock5
        } catch (e: Exception) {
            try { sock5?.close() } catch (_: Exception) {}
            AppLogger.d("MiWearBleManager", "SDP UUID retry failed: ${e.message}")
            // Every failure path ends in null; callers must handle having no socket.
            return null
        }
    }

}
