package online.dm27.epeius.data.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlinx.coroutines.delay
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.InstallProgress
import online.dm27.epeius.data.model.InstallStage

/**
 * Installer for Xiaomi Watch Gen 2 devices (Watch S1, S1 Active).
 *
 * Pushes the watch face data (resource.bin from a ZIP archive, or the raw bytes) in chunks:
 * - CMD_UPLOAD_INIT: Sends init data (filename, length, chunk size)
 * - CMD_UPLOAD_CHUNK: Sequentially transmits package chunks with index and length
 * - CMD_UPLOAD_FINISH: Sends the CRC32 of the whole package
 * - CMD_APPLY_WATCHFACE: Applies the watchface on the watch
 */
internal suspend fun MiWearBleManager.installWatchfaceGen2(
    watchfaceBytes: ByteArray,
    watchfaceId: String,
    onProgress: (InstallProgress) -> Unit
): Result<Unit> {
    val TAG = "MiWearBleManager"
    AppLogger.i(TAG, "Gen 2: Начинаем установку циферблата (${watchfaceBytes.size} байт)...")

    // ZIP archives start with "PK"
    val isZip = watchfaceBytes.size >= 4 && watchfaceBytes[0] == 0x50.toByte() && watchfaceBytes[1] == 0x4B.toByte()

    // If extraction yields null or an empty array, the raw input is uploaded as is.
    val resourceBytes = if (isZip) {
        val extracted = MiWearProtocol.extractResourceBin(watchfaceBytes)
        if (extracted != null && extracted.isNotEmpty()) {
            AppLogger.i(TAG, "Gen 2: Извлечен resource.bin (${extracted.size} байт) из архива")
            extracted
        } else {
            watchfaceBytes
        }
    } else {
        watchfaceBytes
    }

    val totalSize = resourceBytes.size
    val chunkSize = 256
    // Ceiling division, so a partial tail still gets its own chunk: 1000 bytes with 256-byte
    // chunks gives 4 chunks, the last holding 232 bytes.
    val totalChunks = (totalSize + chunkSize - 1) / chunkSize

    val startProgress = InstallProgress(
        0.05f, "Инициализация передачи на часы Gen 2...",
        isInProgress = true, stage = InstallStage.CONNECTING,
        totalSize = totalSize.toLong()
    )
    _installProgress.value = startProgress
    onProgress(startProgress)

    // 1. CMD_UPLOAD_INIT = 0x0200
    // Payload: initData: filename (256 bytes zero-padded string) + totalLen (4 bytes LE) + chunkSize (2 bytes LE)
    val initPayload = ByteBuffer.allocate(256 + 4 + 2)
        .order(ByteOrder.LITTLE_ENDIAN)
    val buenoName = if (watchfaceId.isNotBlank()) "${watchfaceId}.bin" else "watchface.bin"
    val nameBytes = buenoName.toByteArray(Charsets.UTF_8)
    val paddedName = ByteArray(256)
    // Names longer than 256 bytes are cut to 256, and shorter ones leave the rest of the field
    // zero-filled.
    System.arraycopy(nameBytes, 0, paddedName, 0, minOf(nameBytes.size, 256))
    initPayload.put(paddedName)
    initPayload.putInt(totalSize)
    initPayload.putShort(chunkSize.toShort())

    AppLogger.i(TAG, "Gen 2: Отправка CMD_UPLOAD_INIT (файл=$buenoName, размер=$totalSize, чанк=$chunkSize)...")
    val initSent = sendGen2Command(0x0200, initPayload.array())
    // A failed init stops the install before any chunk is sent and leaves an error state.
    if (!initSent) {
        val err = RuntimeException("Не удалось отправить CMD_UPLOAD_INIT на часы")
        _installProgress.value = InstallProgress(0f, err.message ?: "", isInProgress = false, isError = true)
        return Result.failure(err)
    }
    delay(200) // Short pause after init

    // 2. Loop through and send CMD_UPLOAD_CHUNK = 0x0201
    val startTime = System.currentTimeMillis()
    for (i in 0 until totalChunks) {
        val offset = i * chunkSize
        val currentLen = minOf(chunkSize, totalSize - offset)
        val chunkData = resourceBytes.copyOfRange(offset, offset + currentLen)

        val chunkPayload = ByteBuffer.allocate(4 + 2 + currentLen)
            .order(ByteOrder.LITTLE_ENDIAN)
        chunkPayload.putInt(i)
        // currentLen never exceeds 256, so it fits in the 2-byte field.
        chunkPayload.putShort(currentLen.toShort())
        chunkPayload.put(chunkData)

        sendGen2Command(0x0201, chunkPayload.array())

        // Progress reporting
        val sentBytes = (offset + currentLen).toLong()
        // Transfer progress spans 0.05 to 0.93, between the start and apply states: half the bytes
        // sent gives 0.5 * 0.88 + 0.05 = 0.49.
        val progress = sentBytes.toFloat() / totalSize * 0.88f + 0.05f
        // Elapsed time is clamped to at least 1 ms, so the speed division never sees zero on a
        // fast first chunk.
        val elapsedSec = (System.currentTimeMillis() - startTime).coerceAtLeast(1L) / 1000f
        val speed = if (elapsedSec > 0f) sentBytes / 1024f / elapsedSec else 0f

        val chunkProgress = InstallProgress(
            progress = progress,
            statusMessage = "Передача: ${(sentBytes * 100 / totalSize).toInt()}% (${sentBytes / 1024} / ${totalSize / 1024} KB) • Чанк ${i + 1}/$totalChunks",
            isInProgress = true,
            stage = InstallStage.TRANSFERRING,
            transferredBytes = sentBytes,
            totalSize = totalSize.toLong(),
            chunkCurrent = i + 1,
            chunkTotal = totalChunks,
            speedKBps = speed
        )
        _installProgress.value = chunkProgress
        onProgress(chunkProgress)

        // Pause between chunks
        delay(15)
    }

    AppLogger.i(TAG, "Gen 2: Все $totalChunks чанков переданы! Вычисление CRC32...")

    val applyProgress = InstallProgress(
        0.95f, "Завершение загрузки и проверка CRC32...",
        isInProgress = true, stage = InstallStage.APPLYING,
        transferredBytes = totalSize.toLong(), totalSize = totalSize.toLong()
    )
    _installProgress.value = applyProgress
    onProgress(applyProgress)

    // 3. CMD_UPLOAD_FINISH = 0x0202
    val crc32 = CRC32()
    // The checksum covers resourceBytes, the exact bytes sent in the chunks, not the original
    // archive.
    crc32.update(resourceBytes)
    val cksum = crc32.value

    val finishPayload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    // CRC32.value is a Long holding an unsigned 32-bit value, and toInt keeps its low 32 bits
    // unchanged, so the watch receives the same four bytes.
    finishPayload.putInt(cksum.toInt())

    AppLogger.i(TAG, "Gen 2: Отправка CMD_UPLOAD_FINISH (CRC32=0x%08X)...".format(cksum))
    sendGen2Command(0x0202, finishPayload.array())
    delay(400)

    // 4. CMD_APPLY_WATCHFACE = 0x0203
    AppLogger.i(TAG, "Gen 2: Отправка CMD_APPLY_WATCHFACE...")
    // Apply carries no payload.
    sendGen2Command(0x0203, ByteArray(0))
    delay(600)

    val successProgress = InstallProgress(
        1.0f, "Циферблат успешно установлен на Xiaomi Watch S1 / S1 Active!",
        isInProgress = false, isSuccess = true, stage = InstallStage.SUCCESS,
        transferredBytes = totalSize.toLong(), totalSize = totalSize.toLong(),
        chunkCurrent = totalChunks, chunkTotal = totalChunks
    )
    _installProgress.value = successProgress
    onProgress(successProgress)
    AppLogger.i(TAG, "Gen 2: Установка успешно завершена!")
    return Result.success(Unit)
}
