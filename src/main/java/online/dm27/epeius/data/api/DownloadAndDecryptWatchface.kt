package online.dm27.epeius.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.WatchfaceMeta

suspend fun EpeiusApiClient.downloadAndDecryptWatchface(
        item: ServerWatchfaceItem,
        onProgress: (Float) -> Unit
    ): Result<WatchfaceMeta> = withContext(
        Dispatchers.IO
    ) {
        try {
            AppLogger.i("ApiClient", "Downloading secure watchface payload: ${item.title} (${item.watchface_id})...")
            onProgress(0.1f)

            val baseUrl = EpeiusSecurity.getBaseUrl()
            val path = "/api/v1/secure/download/${item.id}"
            val sig = EpeiusSecurity.signRequest("GET", path, null)

            val req = Request.Builder()
                .url("$baseUrl$path")
                .get()
                .header("X-Epeius-Nonce", sig.nonce)
                .header("X-Epeius-Timestamp", sig.timestamp)
                .header("X-Epeius-Signature", sig.signature)
                .header("X-Epeius-Device-UUID", storage.getDeviceUUID())
                .header("X-Epeius-Watch-MAC", storage.getActiveDeviceMac() ?: storage.getDevices().firstOrNull()?.mac ?: "")
                .header("X-Epeius-Xiaomi-User", storage.getToken()?.userId ?: "")
                .header("X-Epeius-DevKey", storage.getDevApiKey())
                .build()

            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) {
                val errTxt = resp.body?.string() ?: ""
                return@withContext Result.failure(RuntimeException("Download failed HTTP ${resp.code}: $errTxt"))
            }
            onProgress(0.5f)

            val encryptedBytes = resp.body?.bytes() ?: return@withContext Result.failure(RuntimeException("Empty response body"))
            AppLogger.i("ApiClient", "Received ${encryptedBytes.size} encrypted bytes. Performing AES-256-GCM in-memory decryption...")
            onProgress(0.8f)

            val decryptedBytes = EpeiusSecurity.decryptPayload(encryptedBytes)
            onProgress(1.0f)
            AppLogger.i("ApiClient", "Decrypted ${decryptedBytes.size} bytes successfully for ${item.title}.")

            storage.saveDownloadedFace(item)

            val effectiveWfId = if (item.watchface_id.isBlank()) {
                item.id.replace("-", "").take(12)
            } else {
                item.watchface_id
            }

            // Detect a ZIP payload by its leading "PK" signature
            val isZipPayload = decryptedBytes.size >= 4 &&
                decryptedBytes[0] == 0x50.toByte() &&
                decryptedBytes[1] == 0x4B.toByte()

            val ext = if (isZipPayload) "mwz" else "bin"

            val meta = WatchfaceMeta(
                fileName = "${item.title}.$ext",
                watchfaceId = effectiveWfId,
                fileSize = decryptedBytes.size,
                synthesizedBytes = decryptedBytes
            )

            Result.success(meta)
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "Download/Decrypt error: ${e.message}", e)
            Result.failure(e)
        }
    }
