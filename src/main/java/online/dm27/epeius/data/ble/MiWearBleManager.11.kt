package online.dm27.epeius.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import online.dm27.epeius.data.model.InstallProgress

@SuppressLint("MissingPermission")
class MiWearBleManager {

    private var activeGatt: BluetoothGatt? = null

    private val charReadListeners = ConcurrentHashMap<String, (ByteArray?) -> Unit>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Installs a Gen 2 watch face. */
    suspend fun installWatchfaceGen2(
        watchfaceBytes: ByteArray,
        watchfaceId: String,
        onProgress: (InstallProgress) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        installWatchfaceGen2Block(watchfaceBytes, this@MiWearBleManager, onProgress, watchfaceId)
    }

    /**
     * Reads the first characteristic whose UUID contains [charUuidSubstring] in the first
     * service whose UUID contains [serviceUuidSubstring]. Falls back to the cached value
     * when the read can't be queued or doesn't answer in time.
     */
    suspend fun readGattCharacteristic(
        serviceUuidSubstring: String,
        charUuidSubstring: String,
        timeoutMs: Long = 1500,
    ): ByteArray? = withContext(Dispatchers.IO) {
        val gatt = activeGatt ?: return@withContext null
        try {
            // Case-insensitive substring match; when several services contain it, the first in
            // gatt.services order wins.
            val service = gatt.services.firstOrNull {
                it.uuid.toString().lowercase().contains(serviceUuidSubstring.lowercase())
            } ?: return@withContext null

            val ch = service.characteristics.firstOrNull {
                it.uuid.toString().lowercase().contains(charUuidSubstring.lowercase())
            } ?: return@withContext null

            val chKey = ch.uuid.toString().lowercase()
            val deferred = kotlinx.coroutines.CompletableDeferred<ByteArray?>()
            // One slot per lowercase UUID: a second read of the same characteristic replaces this
            // listener, leaving the earlier caller to time out. The listener removes itself before
            // completing, so it fires at most once.
            charReadListeners[chKey] = { bytes ->
                charReadListeners.remove(chKey)
                deferred.complete(bytes)
            }

            @Suppress("DEPRECATION")
            val queued = gatt.readCharacteristic(ch)
            if (!queued) {
                // Drop the listener so a later callback for another read can't complete this
                // abandoned deferred.
                charReadListeners.remove(chKey)
                return@withContext @Suppress("DEPRECATION") ch.value
            }

            // Wait up to timeoutMs for the onCharacteristicRead callback to fill the listener slot
            withTimeoutOrNull(timeoutMs) { deferred.await() } ?: @Suppress("DEPRECATION") ch.value
        } catch (_: Exception) {
            null
        }
    }
}
