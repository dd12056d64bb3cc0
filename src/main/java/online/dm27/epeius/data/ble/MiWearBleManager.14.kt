package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.InstallProgress
import online.dm27.epeius.data.model.InstallStage

// Watchface installation flow: tries the requested install modes in turn, reconnects
// the SPP socket before a retry if needed, and reports progress.
class MiWearBleManager(private val context: Context) {

    companion object {
        const val TAG = "MiWearBleManager"
    }


    // Current State
    private val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)

    var activeGatt: BluetoothGatt? = null
        internal set

    // SPP socket and its streams
    var activeSocket: BluetoothSocket? = null
        private set
    var sppInStream: InputStream? = null
        private set
    var sppOutStream: OutputStream? = null
        private set
    // Last connected device, used to reconnect
    var lastConnectedWatch: BleWatchDevice? = null
        internal set
    var sessionConfigDeferred: CompletableDeferred<Unit>? = null
        internal set
    private val _installProgress = MutableStateFlow<InstallProgress?>(null)


    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        

    // Install watchface with dynamic mode fallback

    suspend fun installWatchface(
        watchfaceBytes: ByteArray,
        watchfaceId: String,
        authKeyHex: String,
        mode: WatchfaceInstallMode,
        onProgress: (InstallProgress) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {

        // Validate that we have at least SPP or BLE connection active
        if (activeSocket == null && activeGatt == null) {
            // Either an SPP socket or a GATT connection is enough to start. The SPP socket may be
            // reopened before a retry.
            return@withContext Result.failure(RuntimeException("Часы не подключены по Bluetooth!"))
        }

        // AUTO tries resource.bin first and falls back to .mwz. An explicit mode gets exactly one
        // attempt and no fallback.
        val modesToTry = when (mode) {
            WatchfaceInstallMode.RESOURCE_BIN -> listOf(WatchfaceInstallMode.RESOURCE_BIN)
            WatchfaceInstallMode.MWZ -> listOf(WatchfaceInstallMode.MWZ)
            WatchfaceInstallMode.AUTO -> listOf(WatchfaceInstallMode.RESOURCE_BIN, WatchfaceInstallMode.MWZ)
        }

        var lastError: Exception? = null
        for ((index, currentMode) in modesToTry.withIndex()) {
            val isRetry = index > 0
            val modeName = if (currentMode == WatchfaceInstallMode.MWZ) ".mwz (пакет)" else "resource.bin (бинарник)"

            try {
                // Initialize progress at attempt start
                AppLogger.i(TAG, "Starting install attempt with mode: $modeName (attempt ${index + 1}/${modesToTry.size})")
                val startMsg = if (isRetry) "Повтор в режиме $modeName..." else "Подготовка циферблата ($modeName)..."
                // bytesTotal is the size of the input bytes, not of the prepared data sent for
                // this mode.
                val startProgress = InstallProgress(0.05f, startMsg, true, stage = InstallStage.CONNECTING, bytesTotal = watchfaceBytes.size.toLong())
                _installProgress.value = startProgress
                onProgress(startProgress)

                // Prepare data based on current mode
                val (finalBytes, finalId) = prepareWatchfaceData(watchfaceBytes, watchfaceId, currentMode)
                AppLogger.i(TAG, "Prepared data for $modeName: size=${finalBytes.size} bytes, ID='$finalId'")

                // Run installation pipeline
                executeInstallPipeline(finalBytes, finalId, authKeyHex, currentMode, onProgress)

                // The first mode that completes wins, and later modes are never tried.
                return@withContext Result.success(Unit)
            } catch (e: Exception) {
                // Only the most recent failure is kept, so the final error describes the last mode
                // tried.
                lastError = e
                AppLogger.w(TAG, "Attempt with $modeName failed: ${e.message}", e)

                // If there is another mode left, try it
                if (index < modesToTry.size - 1) {
                    val nextMode = modesToTry[index + 1]
                    val nextModeName = if (nextMode == WatchfaceInstallMode.MWZ) ".mwz (пакет)" else "resource.bin (бинарник)"

                    // Show retry message to the UI
                    val retryMsg = "Переключение на $nextModeName..."
                    val retryProgress = InstallProgress(0.1f, retryMsg, true, stage = InstallStage.PREPARING, bytesTotal = watchfaceBytes.size.toLong())
                    _installProgress.value = retryProgress
                    onProgress(retryProgress)

                    // Brief delay before the next attempt
                    kotlinx.coroutines.delay(1000L)

                    // Re-connect SPP socket if it is missing
                    if (activeSocket == null || sppOutStream == null) {
                        AppLogger.i(TAG, "Reconnecting SPP socket for retry...")
                        // This prefers the currently connected device and falls back to the last
                        // one seen. If both are null, the retry goes ahead on the missing socket.
                        val dev = _connectedDevice.value?.device ?: lastConnectedWatch?.device
                        if (dev != null) {
                            try {
                                val sock = tryConnectSpp(dev)
                                if (sock != null) {
                                    activeSocket = sock
                                    sppInStream = sock.inputStream
                                    sppOutStream = sock.outputStream
                                    // A new deferred is created before the reader starts and HELLO
                                    // is sent. That way the wait below cannot be satisfied by a
                                    // deferred already completed in the earlier session.
                                    sessionConfigDeferred = CompletableDeferred()
                                    startSppReader()
                                    // Send handshake HELLO again
                                    sppOutStream?.write(HELLO_PACKET)
                                    sppOutStream?.flush()
                                    // This waits at most 2.5 s for the session config. A timeout
                                    // yields null and is not treated as an error, so the next
                                    // attempt runs either way.
                                    withTimeoutOrNull(2500L) {
                                        sessionConfigDeferred?.await()
                                    }
                                    AppLogger.i(TAG, "SPP socket reconnected for retry!")
                                }
                            } catch (reconnErr: Exception) {
                                // A failed reconnect is only logged. The next mode is still
                                // attempted and reports its own failure.
                                AppLogger.w(TAG, "Retry reconnect failed: ${reconnErr.message}")
                            }
                        }
                    }
                }
            }
        }

        // All attempts failed
        val finalErr = lastError ?: RuntimeException("Ошибка установки циферблата")
        AppLogger.e(TAG, "All install modes failed: ${finalErr.message}", finalErr)

        val errorProgress = InstallProgress(0f, "Ошибка установки: ${finalErr.message}", false, stage = InstallStage.ERROR, hasError = true, errorMessage = finalErr.message)
        _installProgress.value = errorProgress
        onProgress(errorProgress)

        return@withContext Result.failure(finalErr)
    }

}
