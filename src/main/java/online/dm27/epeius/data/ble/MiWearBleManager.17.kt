package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.dm27.epeius.data.resutils.WatchfaceParser

enum class WatchfaceInstallMode {
    RESOURCE_BIN,       // Install resource.bin extracted from .mwz
    RAW_BIN,            // Transmit raw .bin file directly
    MWZ_ARCHIVE         // Repack and install full ZIP .mwz archive
}

/**
 * Statuses for the connection flow.
 */
sealed class ConnectionStatus {
    object Disconnected : ConnectionStatus()
    object Connecting : ConnectionStatus()
    object Authenticating : ConnectionStatus()
    object Authenticated : ConnectionStatus()
    data class Error(val message: String, val isAuthError: Boolean = false, val exception: Exception? = null) : ConnectionStatus()
}

/**
 * Statuses for watch face installation flow.
 */
sealed class FaceInstallStatus {
    object Idle : FaceInstallStatus()
    object Starting : FaceInstallStatus()
    data class Progress(val percent: Int) : FaceInstallStatus()
    object AwaitingAck : FaceInstallStatus() // TX finished; waiting for watch to signal success on its screen
    data class Success(val name: String) : FaceInstallStatus()
    data class Error(val message: String) : FaceInstallStatus()
}

/**
 * Manages BLE connections, authentication, and watchface installation over Xiaomi Wearable protocol.
 */
class MiWearBleManager(
    private val context: Context,
    private val authManager: AuthKeyAuthManager
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Thread pool for blocking transfer sends, so large uploads don't spawn a thread per segment.
    private val transferExecutor = java.util.concurrent.Executors.newFixedThreadPool(3)
    
    // State flows
    private val _connectionStatus = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus
    
    private val _faceInstallStatus = MutableStateFlow<FaceInstallStatus>(FaceInstallStatus.Idle)
    val faceInstallStatus: StateFlow<FaceInstallStatus> = _faceInstallStatus

    // Queue mechanism for sequential button installations
    private val faceQueue = java.util.concurrent.ConcurrentLinkedQueue<FaceInstallRequest>()

    private data class FaceInstallRequest(
        val rawBytes: ByteArray,
        val fallbackId: String,
        val mode: WatchfaceInstallMode,
        val onStatus: (FaceInstallStatus) -> Unit
    )

    // Active BLE structures
    private var bluetoothGatt: BluetoothGatt? = null
    private var deviceMac: String? = null
    private var deviceVersion: MiWearProtocol.WearableVersion? = null
    private var isV2Protocol = false
    
    // Channel handles
    private var charaPbWrite: BluetoothGattCharacteristic? = null
    private var charaPbNotify: BluetoothGattCharacteristic? = null
    private var charaV2Cmd: BluetoothGattCharacteristic? = null
    
    private var aliasIndex = 0
    private var installMode = WatchfaceInstallMode.RESOURCE_BIN
    private var currentActiveFaceId = "" // ID of the watch face actively installing!
    
    // Packet buffer for incoming fragmented command packets
    private val packetBuffer = ByteArrayOutputStream()
    
    // Watchdog handler for transfer timeout detection
    private var transferWatchdogRunnable: Runnable? = null
    
    // When the TX upload finishes, we wait for the watch to verify the file with an ACK
    private var ackWaitRunnable: Runnable? = null
    // Retries made while waiting for the final ACK
    private var pendingFinalizeRetries = 0
    
    // Track sent watchfaces for this session to avoid repeated auto-synchronization
    private val sentWatchfaceIds = mutableSetOf<String>()
    
    // Heartbeat/Keep-alive timer and runnable
    private var pingRunnable: Runnable? = null
    private val heartbeatIntervalMs = 10000L // Ping every 10 seconds to keep connection alive
    
    // Music player command callbacks
    var onMusicCommandListener: ((cmdId: Int) -> Unit)? = null
    var onWatchfaceListListener: ((ids: List<String>, activeId: String?) -> Unit)? = null
    var onSessionConfigListener: (() -> Unit)? = null

    // Alias recovery watchdog
    private var aliasRecoveryRunnable: Runnable? = null
    private var gattOpenRetries = 0

    // Background pairing recovery Runnable
    private var pairingRecoveryRunnable: Runnable? = null

    // Active BLE hardware timeout watchdog
    private var bleTimeoutRunnable: Runnable? = null

    private val notificationListenerOpener by lazy { NotificationListenerOpener(context) }

    private fun prepareWatchfaceData(
        rawBytes: ByteArray,
        fallbackId: String,
        targetMode: WatchfaceInstallMode
    ): Pair<ByteArray, String> {
        val isMwz = rawBytes.size >= 4 && rawBytes[0] == 'P'.code.toByte() && rawBytes[1] == 'K'.code.toByte()
        var id = fallbackId.trim()
        
        if (id.isEmpty() || id == "000000000000") {
            if (isMwz) {
                // Extract ID from internal XML entries inside .mwz
                try {
                    val zipIn = ZipInputStream(rawBytes.inputStream())
                    var entry = zipIn.nextEntry
                    while (entry != null) {
                        val name = entry.name.lowercase()
                        if (name.endsWith("description.xml")) {
                            val text = zipIn.bufferedReader().readText()
                            // Match pkgName first, then fall back to _id
                            val pkgRegex = "<pkgName>(.*?)</pkgName>".toRegex()
                            val idRegex = "<_id>(.*?)</_id>".toRegex()
                            val matchPkg = pkgRegex.find(text)
                            val matchId = idRegex.find(text)
                            var foundId: String? = null
                            if (matchPkg != null && matchPkg.groupValues[1].trim().isNotBlank() && matchPkg.groupValues[1].trim() != "000000000000") {
                                foundId = matchPkg.groupValues[1].trim()
                            } else if (matchId != null && matchId.groupValues[1].trim().isNotBlank()) {
                                foundId = matchId.groupValues[1].trim()
                            }
                            if (foundId != null) {
                                id = foundId
                                break
                            }
                        } else if (name.endsWith("manifest.xml")) {
                            val text = zipIn.bufferedReader().readText()
                            val idRegex = "id=\"([^\"]+)\"".toRegex()
                            val matchId = idRegex.find(text)
                            if (matchId != null && matchId.groupValues[1].trim().isNotBlank() && matchId.groupValues[1].trim() != "000000000000") {
                                id = matchId.groupValues[1].trim()
                            }
                        }
                        entry = zipIn.nextEntry
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed reading .mwz xml entries: ${e.message}")
                }
            } else {
                // Read ID from the binary watchface metadata
                val parsed = WatchfaceParser.parseBytes("raw.bin", rawBytes)
                id = parsed.watchfaceId
            }
        }
        
        // Final sanitization: Watchface IDs must be alphanumeric/underscore characters only.
        var cleanId = id.filter { it.isLetterOrDigit() || it == '_' }

        // If empty or invalid, generate a unique timestamp ID (epNNNNNNNNNN — 12 chars)
        if (cleanId.isEmpty() || cleanId == "000000000000" || cleanId.equals("custom_face_1", ignoreCase = true)) {
            val secondsStr = (System.currentTimeMillis() / 1000).toString().padStart(10, '0').takeLast(10)
            cleanId = "ep$secondsStr"
        }
        
        // Truncate to max length of 12
        if (cleanId.length > 12) {
            cleanId = cleanId.take(12)
        }
        
        if (isMwz) {
            if (targetMode == WatchfaceInstallMode.RESOURCE_BIN) {
                // Extract pure resource.bin from zip archive and set its ID!
                val extracted = MiWearProtocol.extractResourceBin(rawBytes)
                if (extracted != null && extracted.isNotEmpty()) {
                    val patchedBin = MiWearProtocol.patchBinId(extracted, cleanId)
                    Log.i(TAG, "Extracted and patched resource.bin (${patchedBin.size} bytes) with ID='$cleanId'")
                    return Pair(patchedBin, cleanId)
                } else {
                    Log.e(TAG, "extractResourceBin returned null for RESOURCE_BIN mode")
                    throw IllegalStateException("Не удалось извлечь resource.bin из .mwz архива")
                }
            } else {
                // Repack entire ZIP archive with custom watchface ID
                val patchedArchive = MiWearProtocol.repackMwzWithId(rawBytes, cleanId)
                Log.i(TAG, "Prepared .mwz archive (${patchedArchive.size} bytes) with ID='$cleanId'")
                return Pair(patchedArchive, cleanId)
            }
        } else {
            // Raw binary mode
            val patchedBin = MiWearProtocol.patchBinId(rawBytes, cleanId)
            Log.i(TAG, "Prepared raw .bin (${patchedBin.size} bytes) with ID='$cleanId'")
            return Pair(patchedBin, cleanId)
        }
    }

    companion object {
        private const val TAG = "MiWearBleManager"
        
        // BLE GATT service UUIDs
        val UUID_SERVICE_MIWEAR_V1 = UUID.fromString("0000fe95-0000-1000-8000-00805f9b34fb")
        val UUID_SERVICE_MIWEAR_V2 = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb")

        // BLE GATT characteristic UUIDs
        val UUID_CHARA_PB_WRITE_V1 = UUID.fromString("0000004a-0000-1000-8000-00805f9b34fb")
        val UUID_CHARA_PB_NOTIFY_V1 = UUID.fromString("0000004b-0000-1000-8000-00805f9b34fb")
        val UUID_CHARA_MASS_WRITE_V1 = UUID.fromString("000000ee-0000-1000-8000-00805f9b34fb")
        val UUID_CHARA_CMD_V2 = UUID.fromString("00000014-0000-3512-2118-0009af100700")
        val UUID_CHARA_MASS_V2 = UUID.fromString("00000015-0000-3512-2118-0009af100700")
        val CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        
        // SPP UUID
        val SPP_UUID = UUID.fromString("47467200-7473-6275-6f7a-2e7865696d61")
        
        // Pre-built static packets for session setup
        val HELLO_PACKET = MiWearProtocol.packMiWear(
            MiWearProtocol.EndpointId.MIWEAR_ANY_KEY, MiWearProtocol.EndpointId.MOBILE_CONNECTIVITY_MGR,
            MiWearProtocol.MPB_CMD_TYPE_REQ, 0x01, byteArrayOf(0x0a, 0x02, 0x08, 0x01, 0x1a, 0x04, 0x48, 0x45, 0x4c, 0x4f)
        )
        
        val SESSION_CONFIG_PACKET = MiWearProtocol.packMiWear(
            MiWearProtocol.EndpointId.MIWEAR_ANY_KEY, MiWearProtocol.EndpointId.MOBILE_CONNECTIVITY_MGR,
            MiWearProtocol.MPB_CMD_TYPE_REQ, 0x02, byteArrayOf(0x12, 0x02, 0x1a, 0x00)
        )
    }
}
