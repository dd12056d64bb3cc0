package online.dm27.epeius.data.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import online.dm27.epeius.data.crypto.EpeiusSecurity

import org.json.JSONObject

/**
 * Загрузка файла watch-face'а через Open API (ключ в заголовке X-API-Key).
 * Возвращает поле id из ответа сервера.
 */
internal class UploadWatchfaceToOpenApiRequest(
    private val fileName: String,
    private val fileBytes: ByteArray,
    private val title: String,
    private val targetModel: String,
    private val isTest: Boolean,
    private val autoInstall: Boolean,
    private val apiKey: String,
    private val apiClient: EpeiusApiClient
) {
    /**
     * This call is not signed; the X-API-Key header alone authenticates it.
     */
    suspend operator fun invoke(): Result<String> = try {
        val baseUrl = EpeiusSecurity.getBaseUrl()

        // Flags are sent as the literal strings "true" or "false".
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName,
                fileBytes.toRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("title", title)
            .addFormDataPart("target_model", targetModel)
            .addFormDataPart("is_test", if (isTest) "true" else "false")
            .addFormDataPart("auto_install", if (autoInstall) "true" else "false")

        val req = Request.Builder()
            .url("$baseUrl/api/v1/open/upload")
            .addHeader("X-API-Key", apiKey)
            .post(bodyBuilder.build())
            .build()

        val resp = apiClient.client.newCall(req).execute()
        // The body is read before the status check so a failure message carries the server's text.
        val respStr = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            Result.failure(RuntimeException("HTTP ${resp.code}: $respStr"))
        } else {
            // A response without id succeeds with an empty string; a body that is not JSON throws
            // and becomes a failure.
            Result.success(JSONObject(respStr).optString("id", ""))
        }
    } catch (e: Exception) { Result.failure(e) }
}
