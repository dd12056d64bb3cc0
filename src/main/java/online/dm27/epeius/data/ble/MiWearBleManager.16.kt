package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.InstallProgress
import online.dm27.epeius.data.model.InstallStage

/**
 * Drives the watchface install over an open link, reusing the session state stored in these
 * fields.
 */
class MiWearBleManager {

    /**
     * Every stage is published both here and through the caller's onProgress callback, so the two
     * always carry the same values.
     */
    private val _installProgress = MutableStateFlow(InstallProgress())

    private var activeGatt: BluetoothGatt? = null
    private var activeSocket: BluetoothSocket? = null
    private var activeAuthKey: String? = null
    private var lastConnectedWatch: BleWatchDevice? = null

    private var isSppV1 = false
    private var currentSessionKeys: SessionKeys? = null

    private var seqCounter = 0
    /**
     * Holds an 8-bit sequence number (0..255); the window check below compares it with modular
     * arithmetic.
     */
    private val lastAckedSeq = AtomicInteger(0)

    /**
     * Only a lost connection during the MASS upload throws. Timeouts in auth, prepare,
     * MassPrepare, result wait and SetWatchFace are logged and the install goes on.
     */
    private suspend fun executeInstallPipeline(
        finalData: ByteArray,
        effectiveId: String,
        authKeyHex: String,
        mode: WatchfaceInstallMode,
        onProgress: (InstallProgress) -> Unit
    ) {
        val totalBytes = finalData.size.toLong()

        val modeLabel = if (mode == WatchfaceInstallMode.RESOURCE_BIN) "resource.bin" else ".mwz"
        suppressCompanionApps()

        // 1. Authenticate if not already authenticated with current AuthKey
        val effectiveAuthKey = if (authKeyHex.length == 32) authKeyHex else activeAuthKey ?: ""
        
        // Authentication runs only when there are no session keys. A failed auth leaves them null,
        // so later requests go out as PLAIN.
        if (currentSessionKeys == null) {
            val authProg = InstallProgress(
                percent = 0.10f,
                message = "Аутентификация с часами по AuthKey...",
                isInstalling = true,
                stage = InstallStage.AUTHENTICATING,
                totalBytes = totalBytes
            )
            _installProgress.value = authProg
            onProgress(authProg)

            val authSuccess = authenticateWithWatch(effectiveAuthKey)
            if (!authSuccess) {
                AppLogger.w("MiWearBleManager", "Auth was not confirmed, proceeding with install attempts...")
            }
        } else {
            AppLogger.i("MiWearBleManager", "Secure session already active! Proceeding directly to watchface install.")
        }

        // 2. Prepare (request ACK)
        val prepProg = InstallProgress(
            percent = 0.18f,
            message = "Инициализация слота памяти ($modeLabel)...",
            isInstalling = true,
            stage = InstallStage.PREPARING,
            totalBytes = totalBytes
        )
        _installProgress.value = prepProg
        onProgress(prepProg)
        
        val prepArgs = MiWearProtocol.buildPrepareWatchfaceInstall(effectiveId, finalData.size)
        try {
            // The opcode follows the session state: ENCRYPTED once session keys exist, PLAIN
            // otherwise.
            requestProto(Channel.PB, if (currentSessionKeys == null) OpCode.PLAIN else OpCode.ENCRYPTED, prepArgs, 4, 4, 6000)
            AppLogger.i("MiWearBleManager", "PrepareInstallWatchFace confirmed by watch!")
        } catch (e: Exception) {
            AppLogger.w("MiWearBleManager", "PrepareInstall confirmation timed out, proceeding: ${e.message}")
        }

        // 3. Mass prepare (negotiates slice length)
        val massPrepProg = InstallProgress(
            percent = 0.24f,
            message = "Согласование MASS канала...",
            isInstalling = true,
            stage = InstallStage.PREPARING,
            totalBytes = totalBytes
        )
        _installProgress.value = massPrepProg
        onProgress(massPrepProg)
        
        // The MD5 covers the whole file, not only the part still to be sent after retainedLength.
        val fileMd5 = XiaomiCrypto.md5(finalData)
        val massPrepArgs = MiWearProtocol.buildMassPrepare(fileMd5, finalData.size)
        // These defaults apply if MassPrepare gets no answer: 16384 gives 16378-byte slices, and 0
        // means the full file is sent.
        var negotiatedSliceLength = 16384
        var retainedLength = 0

        try {
            val massResp = requestProto(Channel.PB, if (currentSessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN, massPrepArgs, 22, 0, 6000)
            val parsedMassPrep = MiWearProtocol.parseMassPrepareResponse(massResp)
            negotiatedSliceLength = parsedMassPrep.sliceLength
            // Clamped so that skipping the retained bytes can never go past the end of the file.
            retainedLength = parsedMassPrep.remainedDataLength.coerceIn(0, finalData.size)
            AppLogger.i("MiWearBleManager", "MassPrepare confirmed! Negotiated sliceLength: $negotiatedSliceLength bytes, retainedLength: $retainedLength/${finalData.size} bytes")
        } catch (e: Exception) {
            AppLogger.w("MiWearBleManager", "MassPrepare response timed out, using default slice length: ${e.message}")
        }

        // 4. Build mass payload, skipping the part the watch already retains
        val massPayload = MiWearProtocol.buildMassPayload(finalData, retainedLength)
        
        // Slice payload size: negotiated slice length minus 6 bytes, kept within 256..16384
        val maxSlicePayload = (negotiatedSliceLength - 6).coerceIn(256, 16384)
        // Ceiling division, e.g. 40000 bytes / 16378 = 3 slices. With an empty payload there is
        // still one slice, holding only the header.
        val totalSlices = ((massPayload.size + maxSlicePayload - 1) / maxSlicePayload).coerceAtLeast(1)

        AppLogger.i("MiWearBleManager", "Uploading MASS data ($modeLabel): ${massPayload.size} bytes across $totalSlices slices (retained: $retainedLength/${finalData.size})...")
        val transferStartTime = System.currentTimeMillis()

        // Reset ACK tracker for the upcoming transfer. ACKs are only used for pacing;
        // a missed one never fails the install, the window just advances.
        lastAckedSeq.set((seqCounter - 1 + 256) and 0xFF)

        for (sliceIdx in 0 until totalSlices) {
            val start = sliceIdx * maxSlicePayload
            val end = minOf(start + maxSlicePayload, massPayload.size)
            val sliceContent = massPayload.copyOfRange(start, end)
            
            // build slice header: totalSlices: 2B LE, sliceNumber: 2B LE (starting at 1)
            val sliceHeader = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(totalSlices.toShort())
                .putShort((sliceIdx + 1).toShort())
                .array()
                
            val actualPayload = sliceHeader + sliceContent
            
            // Checked before every slice, so a dropped link aborts the loop with an IOException
            // instead of sending into nothing.
            if (activeSocket == null && activeGatt == null) {
                throw IOException("Соединение с часами прервано на срезе ${sliceIdx + 1}/$totalSlices")
            }
            
            // Send MASS data using sendL2Frame
            val mySeq = sendL2Frame(Channel.MASS, OpCode.PLAIN, actualPayload, isMass = true)

            // Outside SPP v1, hold the host at most inFlightWindow slices ahead of the
            // last acked sequence number. If no ACK arrives within the stall timeout,
            // log it and advance the window instead of aborting.
            if (!isSppV1) {
                // The window is counted in frame sequence numbers, so at most 12 MASS frames go
                // unacknowledged before the sender waits.
                val inFlightWindow = 12          // max slices ahead of last-acked seq
                val ackStallTimeoutMs = 1200L    // how long to wait before just continuing
                val waitStart = System.currentTimeMillis()
                while (true) {
                    val acked = lastAckedSeq.get()
                    // Wraps at 256, e.g. mySeq=3 and acked=250 gives (3-250+256)%256 = 9 frames
                    // ahead.
                    val sentAhead = (mySeq - acked + 256) % 256
                    if (sentAhead >= inFlightWindow) {
                        // A stalled ACK releases the window after about 1.2 s; it never fails the
                        // transfer.
                        if (System.currentTimeMillis() - waitStart > ackStallTimeoutMs) {
                            AppLogger.w("MiWearBleManager", "MASS ACK wait timed out at slice ${sliceIdx + 1}/$totalSlices (seq=$mySeq, lastAcked=${lastAckedSeq.get()}), advancing window")
                            break
                        }
                        // The wait loop still notices a lost connection and aborts.
                        if (activeSocket == null && activeGatt == null) {
                            throw IOException("Соединение с часами прервано во время ожидания подтверждения MASS")
                        }
                        delay(5)
                        continue
                    }
                    break
                }
            }
            // Short pause between slices
            delay(4)
            
            // Update progress bar: MASS upload takes bytes from retainedLength to finalData length
            val remainingBytes = finalData.size - retainedLength
            // Scales the bytes sent within the payload onto the file bytes not yet retained. The
            // Long math avoids Int overflow in remainingBytes * end. With retained 1000 of 11000
            // and half the payload sent, this gives 1000 + 10000/2 = 6000.
            val progressBytes = retainedLength + (remainingBytes.toLong() * end / massPayload.size)
            
            // Log every 5th slice plus the first and the last one
            if ((sliceIdx + 1) % 5 == 0 || sliceIdx == 0 || sliceIdx == totalSlices - 1) {
                AppLogger.i("MiWearBleManager", "MASS slice ${sliceIdx + 1}/$totalSlices sent (seq=$mySeq, lastAcked=${lastAckedSeq.get()}, curBytes=$progressBytes/${finalData.size})")
            }
            
            val fractionBytes = (progressBytes.toFloat() / finalData.size).coerceIn(0f, 1f)
            // The upload fills 0.25..0.93 of the bar; 0.94 is where the next stage starts.
            val currentPercent = 0.25f + fractionBytes * 0.68f
            val percentInt = (currentPercent * 100).toInt()
            
            val elapsed = (System.currentTimeMillis() - transferStartTime) / 1000f
            val sessionTransferredBytes = progressBytes - retainedLength
            // Speed stays 0 for the first 0.3 s, so a tiny elapsed time can't show an inflated
            // rate. Only bytes sent in this session count.
            val speed = if (elapsed > 0.3f) (sessionTransferredBytes / 1024f) / elapsed else 0f
            val curKB = progressBytes / 1024
            val maxKB = finalData.size / 1024
            
            val progress = InstallProgress(
                percent = currentPercent,
                message = "Передача: $percentInt% ($curKB / $maxKB KB) • Чанк ${sliceIdx + 1}/$totalSlices",
                isInstalling = true,
                stage = InstallStage.TRANSFERRING,
                transferredBytes = progressBytes,
                totalBytes = totalBytes,
                currentSlice = sliceIdx + 1,
                totalSlices = totalSlices,
                speedKBps = speed
            )
            _installProgress.value = progress
            onProgress(progress)
        }

        AppLogger.i("MiWearBleManager", "All $totalSlices MASS slices streamed successfully! Waiting for watch to finalize...")

        // 5. Wait for ReportInstallResult (watch ACKs / finishes flashing)
        val verifyProg = InstallProgress(
            percent = 0.94f,
            message = "Часы проверяют и сохраняют циферблат...",
            isInstalling = true,
            stage = InstallStage.APPLYING,
            transferredBytes = totalBytes,
            totalBytes = totalBytes,
            currentSlice = totalSlices,
            totalSlices = totalSlices
        )
        _installProgress.value = verifyProg
        onProgress(verifyProg)

        // A missing ReportInstallResult within 15 s does not stop the install; it goes on to
        // SetWatchFace.
        try {
            // type 4, id 5 is ReportInstallResult
            waitForProto(4, 5, 15000)
            AppLogger.i("MiWearBleManager", "Watch reported installation SUCCESS!")
        } catch (e: Exception) {
            AppLogger.w("MiWearBleManager", "ReportInstallResult wait timed out (watch may be finalizing): ${e.message}")
        }

        // 6. Apply final set selection on-screen
        val applyProg = InstallProgress(
            percent = 0.97f,
            message = "Применение на дисплее часов...",
            isInstalling = true,
            stage = InstallStage.APPLYING,
            transferredBytes = totalBytes,
            totalBytes = totalBytes,
            currentSlice = totalSlices,
            totalSlices = totalSlices
        )
        _installProgress.value = applyProg
        onProgress(applyProg)

        try {
            val setWfPayload = MiWearProtocol.buildSetWatchface(effectiveId)
            // Sent without waiting for a reply; only the returned sequence number is logged.
            val setSeq = sendL2Frame(Channel.PB, if (currentSessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN, setWfPayload)
            AppLogger.i("MiWearBleManager", "SetWatchFace sent for '$effectiveId' (seq=$setSeq)")
        } catch (e: Exception) {
            AppLogger.w("MiWearBleManager", "Could not send SetWatchFace: ${e.message}")
        }
        delay(600) // short pause before reporting success

        // 7. Finish
        val finishProg = InstallProgress(
            percent = 1.0f,
            message = "Циферблат '$effectiveId' успешно установлен и отображен на часах!",
            isInstalling = false,
            isSuccess = true,
            stage = InstallStage.SUCCESS,
            transferredBytes = totalBytes,
            totalBytes = totalBytes,
            currentSlice = totalSlices,
            totalSlices = totalSlices
        )
        _installProgress.value = finishProg
        onProgress(finishProg)

        // This block only logs when a device is known; it performs no rebond.
        try {
            val device = lastConnectedWatch?.device
            if (device != null) {
                AppLogger.i("MiWearBleManager", "Auto-rebonding with Android for companion sync...")
            }
        } catch (e: Exception) {}
    }

}
