package online.dm27.epeius.data.api

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.logging.AppLogger

suspend fun EpeiusApiClient.downloadApk(
        downloadUrl: String,
        targetFile: File,
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = EpeiusSecurity.getBaseUrl()
            val fullUrl = when {
                downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://") -> downloadUrl
                downloadUrl.startsWith("/") -> "$baseUrl$downloadUrl"
                else -> "$baseUrl/$downloadUrl"
            }

            val req = Request.Builder()
                .url(fullUrl)
                .get()
                .build()

            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) {
                return@withContext Result.failure(RuntimeException("APK download failed HTTP ${resp.code}"))
            }

            val body = resp.body ?: return@withContext Result.failure(RuntimeException("Empty APK body"))
            val totalBytes = body.contentLength()

            if (targetFile.exists()) {
                targetFile.delete()
            }
            targetFile.parentFile?.mkdirs()

            body.byteStream().use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(32768)
                    var downloaded = 0L

                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read

                        if (totalBytes > 0) {
                            val percent = (downloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                            onProgress(percent)
                        }
                    }
                    output.flush()
                }
            }

            onProgress(1.0f)
            Result.success(targetFile)
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "downloadApk error: ${e.message}")
            Result.failure(e)
        }
    }
