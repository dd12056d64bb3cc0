/*
 * Handles every HTTP exchange the app has with its backend: the startup handshake, catalogue, top
 * and test listings, preview images, encrypted watch-face downloads, developer-key checks,
 * uploads, promo banners and the app's self-update. Each public suspend method switches to
 * Dispatchers.IO, builds an OkHttp request against the base URL from EpeiusSecurity, runs it
 * synchronously on the shared client and returns a Result (or a nullable Bitmap), so exceptions
 * come back as values instead of being thrown. Handshake, listings and downloads are signed over
 * method, path and body and also send identifiers from AppStorage. The preview, developer, Open
 * API, promo and update calls carry no signature. Handshake and key verification write the
 * developer flag, key and name back to AppStorage, and later calls read them.
 */
package online.dm27.epeius.data.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.dm27.epeius.data.crypto.EpeiusSecurity
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.AppVersionInfo
import online.dm27.epeius.data.model.BanInfoData
import online.dm27.epeius.data.model.DeveloperStatus
import online.dm27.epeius.data.model.HandshakeResponseData
import online.dm27.epeius.data.model.PromoBannerItem
import online.dm27.epeius.data.model.ServerCategory
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.WatchfaceMeta
import online.dm27.epeius.data.storage.AppStorage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no per-call state of its own: every request reads its identifiers (device UUID, MACs,
 * token, developer key) fresh from storage, so a change made through AppStorage takes effect on
 * the next call.
 */
class EpeiusApiClient(private val context: Context, internal val storage: AppStorage) {

    /**
     * One client is shared by every request so connections can be pooled. The 60-second read
     * timeout is the longest, because a catalogue page of up to 1000 items or a whole APK streams
     * through it.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Marks the handshake and developer-key bodies as UTF-8 JSON.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Combines the manufacturer and model into a label that is sent with the handshake and the
     * developer-key check.
     */
    private fun getDeviceName(): String {
        // trim only removes spaces at the ends, so if either field is empty the result has no
        // leading or trailing space.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    // ─── 1. BOOTSTRAP & SYNC ──────────────────────────────────────────────────

    suspend fun handshake(): Result<HandshakeResponseData> = withContext(Dispatchers.IO) {
        // Registers the device with the server and returns its category list and flags. A ban is
        // reported as a successful Result whose is_banned is true, not as a failure. Any other
        // non-2xx status, and any network or JSON error, becomes Result.failure. On success it
        // also brings the stored community URL and developer mode in line with the server.
        try {
            // The proxy check only logs a warning; the handshake goes ahead either way.
            if (EpeiusSecurity.isProxyDetected(context)) {
                AppLogger.w("ApiClient", "Proxy or VPN inspection environment detected.")
            }

            val baseUrl = EpeiusSecurity.getBaseUrl()
            val path = "/api/v1/app/handshake"

            // The body lists every stored watch MAC, not just the active one. Missing token and
            // developer-key values are sent as empty fields rather than dropped.
            val bodyObj = JSONObject().apply {
                put("device_uuid", storage.getDeviceUUID())
                put("device_name", getDeviceName())
                put("watch_macs", JSONArray().apply { storage.getDevices().forEach { put(it.mac) } })
                put("xiaomi_user_id", storage.getToken()?.userId ?: "")
                put("dev_api_key", storage.getDevApiKey())
                put("app_version", "2.0")
            }
            // The signature is computed over these exact bytes, so the same array must be the one
            // sent; re-serialising the JSONObject could change key order and break the match.
            val bodyBytes = bodyObj.toString().toByteArray(Charsets.UTF_8)

            val signatureData = EpeiusSecurity.signRequest("POST", path, bodyBytes)

            val request = Request.Builder()
                .url(baseUrl + path)
                .post(bodyBytes.toRequestBody(jsonMediaType))
                .header("X-Epeius-Nonce", signatureData.nonce)
                .header("X-Epeius-Timestamp", signatureData.timestamp)
                .header("X-Epeius-Signature", signatureData.signature)
                .build()

            val response = client.newCall(request).execute()
            val responseStr = response.body?.string() ?: ""

            // The body is also searched for the quoted BANNED token, so a ban is caught even when
            // the status is not 403. The body is then parsed as JSON. A 403 whose body is not JSON
            // throws here and ends in the catch as a failure, not as a ban.
            if (response.code == 403 || responseStr.contains("\"BANNED\"")) {
                val json = JSONObject(responseStr)
                val banObj = json.optJSONObject("ban_info")
                // A missing ban_info object gives a default BanInfoData. When the object is
                // present, each absent field falls back to the default given inline (permanent
                // ban, id 0).
                val banInfo = if (banObj != null) {
                    BanInfoData(
                        reason = banObj.optString("reason", "Заблокировано администрацией"),
                        banned_until = banObj.optString("banned_until", "PERMANENT"),
                        ban_id = banObj.optLong("ban_id", 0L)
                    )
                } else {
                    BanInfoData()
                }
                return@withContext Result.success(
                    HandshakeResponseData(status = "BANNED", is_banned = true, ban_info = banInfo)
                )
            }

            // Non-ban errors keep the response body in the message, to help diagnose server-side
            // rejections.
            if (!response.isSuccessful) {
                return@withContext Result.failure(RuntimeException("Handshake failed HTTP ${response.code}: $responseStr"))
            }

            val json = JSONObject(responseStr)
            // A reply without categories yields an empty list. For each category, id, name and
            // type are required: getLong/getString throw if one is missing, and the whole
            // handshake fails.
            val catsArr = json.optJSONArray("categories") ?: JSONArray()
            val catList = mutableListOf<ServerCategory>()
            for (i in 0 until catsArr.length()) {
                val c = catsArr.getJSONObject(i)
                catList.add(
                    ServerCategory(
                        id = c.getLong("id"),
                        name = c.getString("name"),
                        type = c.getString("type"),
                        icon = c.optString("icon", ""),
                        sort_order = c.optInt("sort_order", 0)
                    )
                )
            }

            // isNull is true both for an absent developer_name key and for an explicit JSON null,
            // so either case gives Kotlin null and the "" default of optString is never reached.
            val handshakeData = HandshakeResponseData(
                status = json.optString("status", "OK"),
                is_banned = false,
                is_developer = json.optBoolean("is_developer", false),
                developer_name = if (json.isNull("developer_name")) null else json.optString("developer_name", ""),
                categories = catList,
                total_faces = json.optInt("total_faces", 0),
                server_time = json.optLong("server_time", 0L),
                community_url = json.optString("community_url", "https://t.me/example_community")
            )

            // An empty community_url from the server leaves the previously stored URL unchanged.
            if (handshakeData.community_url.isNotEmpty()) {
                storage.setCommunityUrl(handshakeData.community_url)
            }

            // The server's flag is authoritative: a developer reply turns developer mode on and
            // stores a non-empty name, and a non-developer reply turns locally enabled developer
            // mode off. The stored API key is not cleared here.
            if (handshakeData.is_developer) {
                storage.setDeveloperMode(true)
                if (!handshakeData.developer_name.isNullOrEmpty()) {
                    storage.setDevUsername(handshakeData.developer_name)
                }
            } else {
                if (storage.isDeveloperMode()) {
                    storage.setDeveloperMode(false)
                }
            }

            Result.success(handshakeData)
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "Handshake network error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Public entry point; moves the blocking fetch onto the IO dispatcher, because
     * fetchTopWatchfaces itself does not switch threads.
     */
    suspend fun getTopWatchfaces(limit: Int = 20, model: String = ""): Result<List<ServerWatchfaceItem>> = withContext(Dispatchers.IO) {
        fetchTopWatchfaces(limit, model)
    }

    /**
     * Запрос топа watch-face'ов с сервера.
     * Возвращает список [ServerWatchfaceItem].
     */
    private suspend fun fetchTopWatchfaces(limit: Int, model: String): Result<List<ServerWatchfaceItem>> = try {
        // Only the bare path is signed. The limit and model query parameters are appended
        // afterwards, so they are not covered by the signature.
        val baseUrl = EpeiusSecurity.getBaseUrl()
        val path = "/api/v1/app/watchfaces/top"
        val sig = EpeiusSecurity.signRequest("GET", path, null)

        // Example: limit 20 and model "rw 5" give ".../watchfaces/top?limit=20&model=rw+5",
        // because URLEncoder uses form encoding and turns a space into "+".
        val url = StringBuilder("$baseUrl$path?limit=$limit")
        if (model.isNotEmpty()) url.append("&model=").append(URLEncoder.encode(model, "UTF-8"))

        val req = Request.Builder()
            .url(url.toString())
            .get()
            .header("X-Epeius-Nonce", sig.nonce)
            .header("X-Epeius-Timestamp", sig.timestamp)
            .header("X-Epeius-Signature", sig.signature)
            .header("X-Epeius-Device-UUID", storage.getDeviceUUID())
            .header("X-Epeius-Watch-MAC", storage.getActiveDeviceMac() ?: "")
            .header("X-Watch-Model", model)
            .build()

        val resp = client.newCall(req).execute()
        // A non-2xx status fails with just the code; the body is closed unread.
        if (!resp.isSuccessful) {
            resp.close()
            return Result.failure(RuntimeException("HTTP ${resp.code}"))
        }

        // A missing body is treated as an empty array, and parseWatchfacesArray then returns an
        // empty list instead of failing.
        val list = parseWatchfacesArray(resp.body?.string() ?: "[]")
        Result.success(list)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * The default limit of 1000 usually fetches the whole catalogue in one page. Callers page by
     * raising offset by limit on each call.
     */
    suspend fun getCatalog(
        query: String = "",
        category: String = "",
        limit: Int = 1000,
        offset: Int = 0,
        model: String = ""
    ): Result<List<ServerWatchfaceItem>> = withContext(Dispatchers.IO) {
        fetchCatalog(limit, offset, query, category, model)
    }

    /**
     * Запрос каталога watch-face'ов с поддержкой пагинации, поиска, фильтрации по категории и модели.
     * Возвращает список [ServerWatchfaceItem].
     * Any exception, including network or parse errors, comes back as Result.failure; execute()
     * blocks the calling thread.
     */
    private suspend fun fetchCatalog(limit: Int, offset: Int, query: String, category: String, model: String): Result<List<ServerWatchfaceItem>> = try {
        val baseUrl = EpeiusSecurity.getBaseUrl()
        val path = "/api/v1/app/watchfaces/catalog"
        // As with the top list, the signature covers only the path; limit, offset, q, category and
        // model travel unsigned in the query string.
        val sig = EpeiusSecurity.signRequest("GET", path, null)

        // Empty filters are left out of the URL, so the server sees no q, category or model
        // parameter at all rather than an empty one.
        val url = StringBuilder("$baseUrl$path?limit=$limit&offset=$offset")
        if (query.isNotEmpty()) url.append("&q=").append(URLEncoder.encode(query, "UTF-8"))
        if (category.isNotEmpty()) url.append("&category=").append(URLEncoder.encode(category, "UTF-8"))
        if (model.isNotEmpty()) url.append("&model=").append(URLEncoder.encode(model, "UTF-8"))

        val req = Request.Builder()
            .url(url.toString())
            .get()
            .header("X-Epeius-Nonce", sig.nonce)
            .header("X-Epeius-Timestamp", sig.timestamp)
            .header("X-Epeius-Signature", sig.signature)
            .header("X-Epeius-Device-UUID", storage.getDeviceUUID())
            .header("X-Epeius-Watch-MAC", storage.getActiveDeviceMac() ?: "")
            .header("X-Watch-Model", model)
            .build()

        val resp = client.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            return Result.failure(RuntimeException("HTTP ${resp.code}"))
        }

        val list = parseWatchfacesArray(resp.body?.string() ?: "[]")
        Result.success(list)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * Lists unpublished test faces for developers. Without a stored developer key it fails before
     * any network call.
     */
    suspend fun getTestWatchfaces(model: String = ""): Result<List<ServerWatchfaceItem>> = withContext(Dispatchers.IO) {
        try {
            val devKey = storage.getDevApiKey()
            if (devKey.isEmpty()) return@withContext Result.failure(RuntimeException("Developer key required"))

            val baseUrl = EpeiusSecurity.getBaseUrl()
            val path = "/api/v1/app/watchfaces/test"
            val signatureData = EpeiusSecurity.signRequest("GET", path, null)

            // The developer key goes into the query string unencoded and also into the
            // X-Epeius-DevKey header below.
            val urlBuilder = StringBuilder("$baseUrl$path?dev_key=$devKey")
            if (model.isNotEmpty()) {
                urlBuilder.append("&model=").append(URLEncoder.encode(model, "UTF-8"))
            }

            val request = Request.Builder()
                .url(urlBuilder.toString())
                .get()
                .header("X-Epeius-Nonce", signatureData.nonce)
                .header("X-Epeius-Timestamp", signatureData.timestamp)
                .header("X-Epeius-Signature", signatureData.signature)
                .header("X-Epeius-DevKey", devKey)
                .header("X-Epeius-Device-UUID", storage.getDeviceUUID())
                .header("X-Watch-Model", model)
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(RuntimeException("HTTP ${response.code}"))
            }

            val data = parseWatchfacesArray(response.body?.string() ?: "[]")
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns a preview downsampled so that neither side is more than 512 pixels, or null on any
     * failure. Each id is fetched at most once per non-empty cache file: later calls decode
     * straight from the on-disk copy.
     */
    suspend fun fetchPreviewBitmap(id: String, isAod: Boolean = false): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // The directory sits under the app cache dir, so the system may clear it, and the code
            // then simply downloads again.
            val cacheDir = File(context.cacheDir, "previews")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // The normal and AOD previews of the same id are cached as separate files; the "_aod"
            // suffix keeps them apart.
            val cacheFile = File(cacheDir, id + (if (isAod) "_aod" else "") + ".img")

            // A zero-length file, for example one left by an interrupted write, counts as missing
            // and is fetched again.
            if (!cacheFile.exists() || cacheFile.length() == 0L) {
                val baseUrl = EpeiusSecurity.getBaseUrl()
                val path = if (isAod) "/api/v1/secure/preview-aod/$id" else "/api/v1/secure/preview/$id"
                // Preview requests carry neither signature nor device headers.
                val request = Request.Builder().url(baseUrl + path).get().build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    return@withContext null
                }
                
                // The whole image is held in memory before being written to the cache file; a null
                // body returns null and nothing is written.
                val bytes = response.body?.bytes() ?: return@withContext null
                FileOutputStream(cacheFile).use { it.write(bytes) }
            }

            // The first pass with inJustDecodeBounds reads only the dimensions into options and
            // allocates no pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(cacheFile.absolutePath, options)

            // inSampleSize doubles until both sides fit. Example: 2000×1500 gives 1000×750 at 2
            // (still too large), then 500×375 at 4, so 4 is used. If the bounds decode fails, the
            // dimensions are -1, the loop never runs, and the second decode returns null.
            var inSampleSize = 1
            val maxSide = 512
            while (options.outWidth / inSampleSize > maxSide || options.outHeight / inSampleSize > maxSide) {
                inSampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                // RGB_565 uses two bytes per pixel instead of four but drops the alpha channel, so
                // transparent areas decode as opaque.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeFile(cacheFile.absolutePath, decodeOptions)
        } catch (e: Throwable) {
            // Throwable is caught instead of Exception, so an OutOfMemoryError while decoding also
            // ends in null instead of crashing.
            AppLogger.d("ApiClient", "Error loading preview $id: ${e.message}")
            null
        }
    }

    /**
     * Downloads the server-encrypted file for a catalogue item and returns the decrypted bytes
     * wrapped in WatchfaceMeta. onProgress receives fixed stages, not byte counts.
     */
    suspend fun downloadAndDecryptWatchface(item: ServerWatchfaceItem, onProgress: (Float) -> Unit = {}): Result<WatchfaceMeta> = withContext(Dispatchers.IO) {
        downloadAndDecryptRemote(item, onProgress)
    }

    private suspend fun downloadAndDecryptRemote(
        item: ServerWatchfaceItem,
        onProgress: (Float) -> Unit
    ): Result<WatchfaceMeta> = withContext(
        Dispatchers.IO
    ) {
        try {
            AppLogger.i("ApiClient", "Downloading secure watchface payload: ${item.title} (${item.watchface_id})...")
            // Progress goes through 0.1 (start), 0.5 (response ok), 0.8 (bytes read) and 1.0
            // (decrypted); it is called on the IO thread, so callers touching UI must switch
            // threads themselves.
            onProgress(0.1f)

            val baseUrl = EpeiusSecurity.getBaseUrl()
            val path = "/api/v1/secure/download/${item.id}"
            val sig = EpeiusSecurity.signRequest("GET", path, null)

            // The MAC header falls back from the active device to the first stored device and then
            // to an empty string, so a request is sent even with no paired watch.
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

            // On error the body text is read into the message, which also releases the response.
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) {
                val errTxt = resp.body?.string() ?: ""
                return@withContext Result.failure(RuntimeException("Download failed HTTP ${resp.code}: $errTxt"))
            }
            onProgress(0.5f)

            val encryptedBytes = resp.body?.bytes() ?: return@withContext Result.failure(RuntimeException("Empty response body"))
            AppLogger.i("ApiClient", "Received ${encryptedBytes.size} encrypted bytes. Performing AES-256-GCM in-memory decryption...")
            onProgress(0.8f)

            // Decryption runs fully in memory; if it throws, the catch returns a failure and the
            // item is not recorded as downloaded.
            val decryptedBytes = EpeiusSecurity.decryptPayload(encryptedBytes)
            onProgress(1.0f)
            AppLogger.i("ApiClient", "Decrypted ${decryptedBytes.size} bytes successfully for ${item.title}.")

            // The download is recorded before the meta is built, so it is stored even though the
            // caller may still fail to install the file.
            storage.saveDownloadedFace(item)

            // With a blank watchface_id, one is derived from the item id. Example:
            // "a1b2c3d4-e5f6-7890" loses its hyphens and keeps the first 12 characters,
            // "a1b2c3d4e5f6".
            val effectiveWfId = if (item.watchface_id.isBlank()) {
                item.id.replace("-", "").take(12)
            } else {
                item.watchface_id
            }

            // Detect a ZIP payload by its leading "PK" signature
            val isZipPayload = decryptedBytes.size >= 4 &&
                decryptedBytes[0] == 0x50.toByte() &&
                decryptedBytes[1] == 0x4B.toByte()

            // Only the file extension depends on this check; the bytes are passed on unchanged
            // either way, and the name is the item title with that extension.
            val ext = if (isZipPayload) "mwz" else "bin"

            val meta = WatchfaceMeta(
                fileName = "${item.title}.$ext",
                watchfaceId = effectiveWfId,
                sizeBytes = decryptedBytes.size.toLong(),
                fileBytes = decryptedBytes
            )

            Result.success(meta)
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "Download/Decrypt error: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ─── 2. DEVELOPER CONSOLE OPERATIONS ──────────────────────────────────────

    suspend fun verifyDevApiKey(apiKey: String): Result<DeveloperStatus> = withContext(Dispatchers.IO) {
        // Checks a developer key with an unsigned POST. A 2xx reply always gives success, even
        // when valid is false; in that case nothing is stored. Missing permission fields default
        // to false for moderate, ban and publish, and to true for logs, key dump and telemetry. A
        // non-2xx reply becomes a failure carrying the server's message, or a fixed Russian
        // fallback when the body is not JSON or has no message.
        try {
            val baseUrl = EpeiusSecurity.getBaseUrl()
            val path = "/api/v1/app/dev/verify"
            val jsonStr = JSONObject().apply {
                put("dev_api_key", apiKey)
                put("device_uuid", storage.getDeviceUUID())
                put("device_name", getDeviceName())
            }.toString()

            val request = Request.Builder()
                .url(baseUrl + path)
                .post(jsonStr.toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val respStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val json = JSONObject(respStr)
                val devData = DeveloperStatus(
                    isDeveloper = json.optBoolean("valid", false),
                    username = json.optString("username", ""),
                    role = json.optString("role", "developer"),
                    devApiKey = apiKey,
                    canModerate = json.optBoolean("can_moderate", false),
                    canBan = json.optBoolean("can_ban", false),
                    canPublish = json.optBoolean("can_publish", false),
                    canViewLogs = json.optBoolean("can_view_logs", true),
                    canDumpKeys = json.optBoolean("can_dump_keys", true),
                    canViewTelemetry = json.optBoolean("can_view_telemetry", true)
                )
                if (devData.isDeveloper) {
                    // Key, name and role are saved only for a valid key, so a rejected key never
                    // replaces a previously stored one.
                    storage.run {
                        setDeveloperMode(true)
                        setDevApiKey(apiKey)
                        setDevUsername(devData.username)
                        setDevRole(devData.role)
                    }
                }
                return@withContext Result.success(devData)
            } else {
                var errMsg = "Неверный ключ разработчика"
                try {
                    val errJson = JSONObject(respStr)
                    errMsg = errJson.optString("message", errMsg)
                } catch (_: Exception) {}
                return@withContext Result.failure(RuntimeException(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the Open API, authenticated by X-API-Key alone, whether a face is queued for automatic
     * install. Success with null means nothing is pending.
     */
    suspend fun checkPendingInstall(apiKey: String): Result<ServerWatchfaceItem?> = withContext(Dispatchers.IO) {
        checkPendingInstallRemote(apiKey)
    }

    private suspend fun checkPendingInstallRemote(apiKey: String): Result<ServerWatchfaceItem?> = withContext(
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
            // Both has_pending false and a missing watchface object are reported as success(null),
            // not as errors.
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
            // id, watchface_id and title are required and throw into the failure path if absent.
            // author_name is optional here, unlike in parseWatchfacesArray, where it is required.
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

    suspend fun uploadWatchfaceToOpenApi(
        apiKey: String,
        fileName: String,
        fileBytes: ByteArray,
        title: String,
        targetModel: String,
        isTest: Boolean,
        autoInstall: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {
        uploadWatchfaceRemote(fileName, fileBytes, title, targetModel, isTest, autoInstall, apiKey)
    }

    /**
     * Загрузка файла watch-face'а через Open API (ключ в заголовке X-API-Key).
     * Возвращает поле id из ответа сервера.
     * This call is not signed; the X-API-Key header alone authenticates it.
     */
    private suspend fun uploadWatchfaceRemote(fileName: String, fileBytes: ByteArray, title: String, targetModel: String, isTest: Boolean, autoInstall: Boolean, apiKey: String): Result<String> = try {
        // Every form field is sent as a string; the booleans become the literals true or false.
        val baseUrl = EpeiusSecurity.getBaseUrl()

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

        val resp = client.newCall(req).execute()
        val respStr = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            Result.failure(RuntimeException("HTTP ${resp.code}: $respStr"))
        } else {
            // A 2xx reply without an id field still succeeds, with an empty string, so callers
            // must check for that case.
            Result.success(JSONObject(respStr).optString("id", ""))
        }
    } catch (e: Exception) { Result.failure(e) }


    // ─── 3. PROMO BANNERS ─────────────────────────────────────────────────────

    suspend fun getPromoBanners(): Result<List<PromoBannerItem>> = withContext(Dispatchers.IO) {
        // Loads promo banners without a signature. A 2xx body that starts with "<" is treated as
        // an HTML page and rejected before JSON parsing. Each banner needs a title: one missing
        // title throws and fails the whole list.
        try {
            val baseUrl = EpeiusSecurity.getBaseUrl()
            val request = Request.Builder().url("$baseUrl/api/v1/app/promos").get().build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(RuntimeException("Promos fetch HTTP ${response.code}"))
            }

            val bodyStr = response.body?.string() ?: ""
            if (bodyStr.trim().startsWith("<")) return@withContext Result.failure(RuntimeException("Invalid response format"))

            val jsonArr = JSONArray(bodyStr)
            val list = mutableListOf<PromoBannerItem>()
            for (i in 0 until jsonArr.length()) {
                val obj = jsonArr.getJSONObject(i)
                list.add(
                    PromoBannerItem(
                        id = obj.optLong("id", 0L),
                        title = obj.getString("title"),
                        subtitle = obj.optString("subtitle", ""),
                        badge = obj.optString("badge", "Топ"),
                        emoji = obj.optString("emoji", ""),
                        color_scheme = obj.optString("color_scheme", "blue"),
                        action_type = obj.optString("action_type", "none"),
                        action_target = obj.optString("action_target", ""),
                        action_text = obj.optString("action_text", "Открыть"),
                        is_active = obj.optInt("is_active", 1),
                        sort_order = obj.optInt("sort_order", 0)
                    )
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            AppLogger.d("ApiClient", "getPromoBanners error: ${e.message}")
            Result.failure(e)
        }
    }

    // ─── 4. AUTO-UPDATER ENGINE ───────────────────────────────────────────────

    suspend fun checkAppVersion(): Result<AppVersionInfo> = withContext(Dispatchers.IO) {
        // Fetches the latest version info for the updater. The reply must have a JSON Content-Type
        // and not start with "<"; otherwise it fails with a fixed Russian message. Missing fields
        // fall back to the defaults given inline, including a relative apk_url that downloadApk
        // resolves against the base URL.
        try {
            val baseUrl = EpeiusSecurity.getBaseUrl()
            val request = Request.Builder().url("$baseUrl/api/v1/app/version").get().build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(RuntimeException("Version check HTTP ${response.code}"))
            }

            val bodyStr = response.body?.string() ?: ""
            val contentType = response.header("Content-Type") ?: ""
            if (!contentType.contains("application/json") || bodyStr.trim().startsWith("<")) {
                return@withContext Result.failure(RuntimeException("Сервер еще не перезапущен с новым эндпоинтом версий"))
            }

            val json = JSONObject(bodyStr)
            val info = AppVersionInfo(
                version_code = json.optInt("version_code", 1),
                version_name = json.optString("version_name", "1.0"),
                changelog = json.optString("changelog", ""),
                apk_url = json.optString("apk_url", "/api/v1/app/download/apk"),
                apk_size = json.optLong("apk_size", 0L),
                released_at = json.optString("released_at", "")
            )
            Result.success(info)
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "checkAppVersion error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Streams an APK into targetFile and returns it. Any existing file is deleted first, so a
     * failed download leaves a partial or missing file, not the old one.
     */
    suspend fun downloadApk(downloadUrl: String, targetFile: File, onProgress: (Float) -> Unit): Result<File> = withContext(Dispatchers.IO) {
        downloadApkRemote(downloadUrl, targetFile, onProgress)
    }

    private suspend fun downloadApkRemote(
        downloadUrl: String,
        targetFile: File,
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = EpeiusSecurity.getBaseUrl()
            // Absolute URLs are used as given. Example: "/api/v1/app/download/apk" becomes base
            // URL + that path, and "files/app.apk" becomes base URL + "/files/app.apk".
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
                resp.close()
                return@withContext Result.failure(RuntimeException("APK download failed HTTP ${resp.code}"))
            }

            val body = resp.body ?: return@withContext Result.failure(RuntimeException("Empty APK body"))
            // contentLength is -1 when the server sends no length; the loop then reports no
            // intermediate progress, and only the final 1.0 is sent.
            val totalBytes = body.contentLength()

            if (targetFile.exists()) {
                targetFile.delete()
            }
            targetFile.parentFile?.mkdirs()

            // Reading in 32 KB chunks keeps memory flat regardless of APK size. use closes both
            // streams even when a read or write throws.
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
                            // Example: 1,000,000 total bytes after one full 32768-byte read gives
                            // about 0.033. coerceIn keeps the value within 1 if more bytes arrive
                            // than announced.
                            val percent = (downloaded.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                            onProgress(percent)
                        }
                    }
                    output.flush()
                }
            }

            // This final call fires even when progress was already reported as 1.0, so callers may
            // see 1.0 twice.
            onProgress(1.0f)
            Result.success(targetFile)
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "downloadApk error: ${e.message}")
            Result.failure(e)
        }
    }

    // ─── HELPER UTILS ─────────────────────────────────────────────────────────

    internal fun parseWatchfacesArray(jsonStr: String): List<ServerWatchfaceItem> {
        // Accepts either a bare array or an object that holds the array under "watchfaces" or
        // "data"; "", "null", "{}" and any other shape give an empty list. Errors are logged, not
        // thrown: if an item lacks id, watchface_id, title or author_name, parsing stops there and
        // the items read so far are returned, so callers can get a partial list with no sign of
        // the error.
        val trimmed = jsonStr.trim()
        if (trimmed.isEmpty() || trimmed == "null" || trimmed == "{}") return emptyList()

        val list = mutableListOf<ServerWatchfaceItem>()
        try {
            val arr = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else if (trimmed.startsWith("{")) {
                val obj = JSONObject(trimmed)
                obj.optJSONArray("watchfaces") ?: obj.optJSONArray("data") ?: JSONArray()
            } else JSONArray()

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val cats = mutableListOf<String>()
                val catsArr = obj.optJSONArray("categories")
                if (catsArr != null) {
                    for (c in 0 until catsArr.length()) cats.add(catsArr.getString(c))
                }
                list.add(
                    ServerWatchfaceItem(
                        id = obj.getString("id"),
                        watchface_id = obj.getString("watchface_id"),
                        title = obj.getString("title"),
                        description = obj.optString("description", ""),
                        price = obj.optString("price", "0 ₽"),
                        author_name = obj.getString("author_name"),
                        categories = cats,
                        downloads_count = obj.optInt("downloads_count", 0),
                        file_size = obj.optLong("file_size", 0L),
                        has_aod = obj.optBoolean("has_aod", false),
                        is_test = obj.optBoolean("is_test", false),
                        target_model = obj.optString("target_model", "rw5"),
                        created_at = obj.optString("created_at", "")
                    )
                )
            }
        } catch (e: Exception) {
            AppLogger.e("ApiClient", "Error parsing watchfaces JSON: ${e.message}")
        }
        return list
    }
}
