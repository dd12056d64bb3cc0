package online.dm27.epeius.data.ble

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice

@SuppressLint("MissingPermission")
class MiWearBleManager(private val context: Context) {

    var lastConnectedWatch: BleWatchDevice? = null

    private val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var currentSessionKeys: SessionKeys? = null

    var activeAuthKey: String? = null

    private val authMutex = Mutex()

    suspend fun authenticateWithWatch(authKeyHex: String?): Boolean = withContext(Dispatchers.IO) {
        // The mutex serialises concurrent callers, so only one handshake runs at a time, and a
        // second caller sees the keys stored by the first and returns early.
        authMutex.withLock {
            if (currentSessionKeys != null) {
                AppLogger.i(TAG, "Secure session already active, skipping auth.")
                return@withContext true
            }
            // Gather all candidate auth keys to try
            val connectedWatch = _connectedDevice.value
            val currentPairedDevice = connectedWatch?.pairedDevice ?: lastConnectedWatch?.pairedDevice

            // Keys are tried in this order: the explicit argument, the active key, then the stored
            // paired-device keys. Blank values are dropped and distinct() avoids checking the same
            // key twice. If the list is empty, Step 1 is still sent but the result is false.
            val candidateKeys = listOfNotNull(
                authKeyHex?.takeIf { it.isNotBlank() },
                activeAuthKey?.takeIf { it.isNotBlank() },
                currentPairedDevice?.encryptKey?.takeIf { it.isNotBlank() },
                lastConnectedWatch?.pairedDevice?.encryptKey?.takeIf { it.isNotBlank() }
            ).distinct()
            
            AppLogger.i(TAG, "Starting authenticateWithWatch, checking ${candidateKeys.size} candidate key(s)...")

            // Генерируем 16-байтный хост-нонс
            val hostNonce = XiaomiCrypto.randomBytes(16)

            try {
                // Step 0: short delay before starting the handshake
                delay(400)

                val step1 = MiWearProtocol.buildAuthStep1(hostNonce)
                AppLogger.i(TAG, "Sending Auth Step 1 (AppVerify)...")

                val step1Response = requestProto(Channel.PB, OpCode.PLAIN, step1, 1, 26, timeoutMs = 45_000)

                val deviceVerify = MiWearProtocol.parseDeviceVerify(step1Response)
                if (deviceVerify == null) {
                    AppLogger.w(TAG, "Could not parse DeviceVerify from watch response")
                    return@withContext false
                }

                val (deviceNonce, deviceHmac) = deviceVerify
                AppLogger.i(TAG, "DeviceVerify received, validating HMAC against candidate keys...")

                var successfulKeyHex: String? = null
                var sessionKeys: SessionKeys? = null

                for (keyHex in candidateKeys) {
                    // A key that is not valid hex, or not 16 bytes (32 hex chars), is skipped
                    // instead of aborting the whole handshake.
                    val authKey = runCatching { XiaomiCrypto.hexToBytes(keyHex) }.getOrNull() ?: continue
                    if (authKey.size != 16) continue

                    val keys = XiaomiCrypto.kdfMiwear(authKey, hostNonce, deviceNonce)
                    // The derived block is split into 16 + 16 + 4 + 4 = 40 bytes: host auth key,
                    // app-device key, app IV, device IV.
                    val hostAuthKey = keys.copyOfRange(0, 16)
                    val appDevice = keys.copyOfRange(16, 32)
                    val appIv = keys.copyOfRange(32, 36)
                    val devIv = keys.copyOfRange(36, 40)

                    // Watch HMAC = HMAC-SHA256(hostAuthKey, deviceNonce || hostNonce)
                    val expectedHmac = XiaomiCrypto.hmacSha256(hostAuthKey, deviceNonce + hostNonce)
                    // contentEquals compares the bytes, not the array references.
                    if (expectedHmac.contentEquals(deviceHmac)) {
                        // Only the first 8 hex chars (4 bytes) of the key are logged.
                        AppLogger.i(TAG, "AuthKey verified! Matched watch HMAC with key: ${keyHex.take(8)}...")
                        successfulKeyHex = keyHex
                        sessionKeys = SessionKeys(
                            authKey,
                            hostNonce,
                            deviceNonce,
                            hostAuthKey,
                            appDevice,
                            appIv,
                            devIv
                        )
                        break
                    } else {
                        AppLogger.d(TAG, "Candidate key ${keyHex.take(8)}... did not match watch HMAC")
                    }
                }

                if (sessionKeys == null) {
                    AppLogger.e(TAG, "None of the candidate keys matched watch signature! Got: ${XiaomiCrypto.toHex(deviceHmac)}")
                    return@withContext false
                }

                currentSessionKeys = sessionKeys

                // Step 2: Send AppConfirm
                val authStep2 = MiWearProtocol.buildAuthStep2(hostNonce, deviceNonce, sessionKeys, Build.MODEL)
                AppLogger.i(TAG, "Sending Auth Step 2 (AppConfirm)...")
                val step2Response = requestProto(Channel.PB, OpCode.PLAIN, authStep2, 1, 27, timeoutMs = 20_000)

                AppLogger.i(TAG, "Auth Step 2 confirmed (${step2Response.size}b)! Secure session active with key: ${successfulKeyHex?.take(8)}...")
                
                // Step 3: Synchronize current time with the watch
                try {
                    val timePayload = MiWearProtocol.buildSetCurrentTime()
                    sendL2Frame(Channel.PB, OpCode.ENCRYPTED, timePayload)
                    AppLogger.i(TAG, "Synchronized current time with watch (CMD_TIME_SET)")
                } catch (e: Exception) {
                    AppLogger.w(TAG, "Failed to send initial time sync: ${e.message}")
                }

                true
            } catch (e: Exception) {
                AppLogger.w(TAG, "Auth handshake error: ${e.message}")
                false
            }
        }
    }

}
