package online.dm27.epeius.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.model.ServerWatchfaceItem

import org.json.JSONObject

suspend fun EpeiusApiClient.checkPendingInstall(apiKey: String): Result<ServerWatchfaceItem?> = withContext(
        Dispatchers.IO
    ) {
        try {
            val baseUrl = EpeiusSecurity.getBaseUrl()
            val req = Request.Builder()
                .url("$baseUrl/api/v1/open/pending-install")
                .addHeader("X-API-Key", apiKey)
                .get()
                .build()

            val resp = client.newCall(req).execute()
            val respStr = resp.body?.string() ?: ""

            if (!resp.isSuccessful) {
                return@withContext Result.failure(RuntimeException("HTTP ${resp.code}"))
            }

            val json = JSONObject(respStr)
            if (!json.optBoolean("has_pending", false)) {
                return@withContext Result.success(null)
            }

            val obj = json.optJSONObject("watchface") ?: return@withContext Result.success(null)
            val cats = mutableListOf<String>()
            val catsArr = obj.optJSONArray("categories")
            if (catsArr != null) {
                for (c in 0 until catsArr.length()) {
                    cats.add(catsArr.getString(c))
                }
            }
            val item = ServerWatchfaceItem(
                id = obj.getString("id"),
                watchface_id = obj.getString("watchface_id"),
                title = obj.getString("title"),
                description = obj.optString("description", ""),
                price = obj.optString("price", "0 ₽"),
                author_name = obj.optString("author_name", ""),
                categories = cats,
                downloads_count = obj.optInt("downloads_count", 0),
                file_size = obj.optLong("file_size", 0L),
                has_aod = obj.optBoolean("has_aod", false),
                is_test = obj.optBoolean("is_test", false),
                target_model = obj.optString("target_model", "rw5"),
                created_at = obj.optString("created_at", "")
            )
            Result.success(item)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
