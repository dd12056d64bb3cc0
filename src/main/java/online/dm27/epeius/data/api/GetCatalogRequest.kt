package online.dm27.epeius.data.api

import java.net.URLEncoder

import okhttp3.Request

import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.model.ServerWatchfaceItem

/**
 * Запрос каталога watch-face'ов с поддержкой пагинации, поиска, фильтрации по категории и модели.
 * Возвращает список [ServerWatchfaceItem].
 */
internal class GetCatalogRequest(
    private val limit: Int,
    private val offset: Int,
    private val query: String,
    private val category: String,
    private val model: String,
    private val apiClient: EpeiusApiClient
) {
    /**
     * Any exception, including network or parse errors, comes back as Result.failure; execute()
     * blocks the calling thread.
     */
    suspend operator fun invoke(): Result<List<ServerWatchfaceItem>> = try {
        val baseUrl = EpeiusSecurity.getBaseUrl()
        val path = "/api/v1/app/watchfaces/catalog"
        // Only the method and bare path are signed; the query string is not.
        val sig = EpeiusSecurity.signRequest("GET", path, null)

        val url = StringBuilder("$baseUrl$path?limit=$limit&offset=$offset")
        // Empty filters are left out of the URL; values are form-encoded, so a space becomes '+'.
        if (query.isNotEmpty()) url.append("&q=").append(URLEncoder.encode(query, "UTF-8"))
        if (category.isNotEmpty()) url.append("&category=").append(URLEncoder.encode(category, "UTF-8"))
        if (model.isNotEmpty()) url.append("&model=").append(URLEncoder.encode(model, "UTF-8"))

        // With no active device the MAC header is sent as an empty string.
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
        if (!resp.isSuccessful) return Result.failure(RuntimeException("HTTP ${resp.code}"))

        // A missing body is parsed as an empty list.
        val list = apiClient.parseWatchfacesArray(resp.body?.string() ?: "[]")
        Result.success(list)
    } catch (e: Exception) { Result.failure(e) }
}
