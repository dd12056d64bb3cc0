package online.dm27.epeius.data.api

import java.net.URLEncoder

import okhttp3.Request

import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.model.ServerWatchfaceItem

/**
 * Запрос топа watch-face'ов с сервера.
 * Возвращает список [ServerWatchfaceItem].
 */
internal class GetTopWatchfacesRequest(
    private val limit: Int,
    private val model: String,
    private val apiClient: EpeiusApiClient
) {
    suspend operator fun invoke(): Result<List<ServerWatchfaceItem>> = try {
        val baseUrl = EpeiusSecurity.getBaseUrl()
        val path = "/api/v1/app/watchfaces/top"
        // The signature covers method and path only, so limit and model are unsigned.
        val sig = EpeiusSecurity.signRequest("GET", path, null)

        val url = StringBuilder("$baseUrl$path?limit=$limit")
        // The model filter is added only when non-empty, but the X-Watch-Model header is sent even
        // when empty.
        if (model.isNotEmpty()) url.append("&model=").append(URLEncoder.encode(model, "UTF-8"))

        val req = Request.Builder()
            .url(url.toString())
            .get()
            .header("X-Epeius-Nonce", sig.nonce)
            .header("X-Epeius-Timestamp", sig.timestamp)
            .header("X-Epeius-Signature", sig.signature)
            .header("X-Epeius-Device-UUID", apiClient.storage.deviceUUID)
            .header("X-Epeius-Watch-MAC", apiClient.storage.activeDeviceMac ?: "")
            .header("X-Watch-Model", model)
            .build()

        val resp = apiClient.client.newCall(req).execute()
        // A non-2xx status fails with just the code; the body is not read.
        if (!resp.isSuccessful) return Result.failure(RuntimeException("HTTP ${resp.code}"))

        val list = apiClient.parseWatchfacesArray(resp.body?.string() ?: "[]")
        Result.success(list)
    } catch (e: Exception) { Result.failure(e) }
}
