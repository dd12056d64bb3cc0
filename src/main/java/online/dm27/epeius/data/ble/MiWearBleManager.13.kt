package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice

class MiWearBleManager {

    private val scope = CoroutineScope(Dispatchers.Main + Job())
    
    private val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)

    private var activeGatt: BluetoothGatt? = null
    private var activeSocket: BluetoothSocket? = null
    /**
     * While this is null, watchface requests go out with OpCode.PLAIN; once it is set they use
     * OpCode.ENCRYPTED.
     */
    private var currentSessionKeys: SessionKeys? = null

    // === Watchface queries and setup ===

    /**
     * Запрашивает список установленных на часах циферблатов и их идентификаторов.
     */
    suspend fun getInstalledWatchfaces(): List<MiWearProtocol.ParsedInstalledFace> = withContext(Dispatchers.IO) {
        val device = _connectedDevice.value ?: return@withContext emptyList()
        // Without a socket or GATT link, no request is sent and the result is an empty list.
        if (activeSocket == null && activeGatt == null) return@withContext emptyList()

        val opcode = if (currentSessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN
        try {
            AppLogger.i(TAG, "WatchFaces: запрос установленных циферблатов (Type 4, ID 0)...")
            val payload = MiWearProtocol.buildGetInstalledWatchfaces()
            val responseBytes = requestProto(Channel.PB, opcode, payload, 4, 0, 4000)
            val watchfaces = MiWearProtocol.parseInstalledWatchfacesFromWearPacket(responseBytes)
            AppLogger.i(TAG, "WatchFaces: получено ${watchfaces.size} циферблатов с часов")
            watchfaces
        } catch (e: Exception) {
            AppLogger.w(TAG, "WatchFaces query failed: ${e.message}")
            // Any failure, such as a timeout or a parse error, also yields an empty list, so
            // callers cannot tell "no faces" apart from "query failed".
            emptyList()
        }
    }

    /**
     * Устанавливает активный циферблат на часах по его идентификатору.
     */
    suspend fun setCurrentWatchface(watchfaceId: String): Boolean = withContext(Dispatchers.IO) {
        if (activeSocket == null && activeGatt == null) return@withContext false

        val opcode = if (currentSessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN
        try {
            AppLogger.i(TAG, "WatchFaces: установка активного циферблата '$watchfaceId'")
            val payload = MiWearProtocol.buildSetWatchface(watchfaceId)
            try {
                // Request type 4, ID 1, with a shorter wait (2000) than the query's 4000.
                val responseBytes = requestProto(Channel.PB, opcode, payload, 4, 1, 2000)
                AppLogger.i(TAG, "WatchFaces: ответ на SetWatchface подтвержден часами!")
            } catch (e: Exception) {
                // No confirmed reply: send the command once more without waiting for an answer
                val seq = sendL2Frame(Channel.PB, opcode, payload)
                AppLogger.i(TAG, "WatchFaces: команда SetWatchface отправлена (seq=$seq)")
            }
            // The result is true whether or not the watch confirmed it; only an exception from the
            // resend gives false.
            delay(500)
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "WatchFaces: сбой установки циферблата: ${e.message}")
            false
        }
    }

    /**
     * Удаляет циферблат из памяти часов.
     */
    suspend fun deleteWatchfaceFromWatch(watchfaceId: String): Boolean = withContext(Dispatchers.IO) {
        if (activeSocket == null && activeGatt == null) return@withContext false

        val opcode = if (currentSessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN
        try {
            AppLogger.i(TAG, "WatchFaces: удаление циферблата '$watchfaceId' с часов")
            val payload = MiWearProtocol.buildDeleteWatchface(watchfaceId)
            // No reply is awaited, so true only means the frame was sent.
            val seq = sendL2Frame(Channel.PB, opcode, payload)
            AppLogger.i(TAG, "WatchFaces: команда DeleteWatchface отправлена (seq=$seq)")
            delay(500)
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "WatchFaces: сбой удаления циферблата: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "MiWearBleManager"
    }
}
