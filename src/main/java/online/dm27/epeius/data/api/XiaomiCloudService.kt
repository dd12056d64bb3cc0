package online.dm27.epeius.data.api

import android.content.Context
import android.webkit.CookieManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.MiAccountToken
import online.dm27.epeius.data.model.PairedDevice
import org.json.JSONObject

/**
 * Облачный аккаунт часов: токен из cookies входа и список привязанных устройств.
 *
 * Адрес сервиса: системное свойство `epeius.cloud_url`, иначе [DEFAULT_CLOUD_URL] (без `/` в конце).
 * Обмен идёт JSON поверх HTTP:
 * - Вход: WebView открывает страницу `GET {cloud}/pass/serviceLogin` ([loginPageUrl]); после входа
 *   сервис ставит cookies `userId` и `passToken` на адрес сервиса.
 * - Токен: `POST {cloud}/pass/token`, заголовок `Cookie` с этими cookies, тело `{"region":"ru"}`.
 *   Ответ 200: `{"userId","cUserId","ssecurity","serviceToken","passToken","deviceId"}` (строки).
 * - Устройства: `GET {cloud}/api/v1/devices?region=ru`, заголовки `X-User-Id` (userId),
 *   `X-Service-Token` (serviceToken), `X-Nonce` (случайная строка) и `X-Signature` =
 *   hex(HMAC-SHA256(ключ ssecurity в UTF-8, "GET&/api/v1/devices&" + nonce)).
 *   Ответ 200: `{"devices":[{"name","model","mac","encryptKey" (hex),"sid","status" (int)}]}`.
 * - Ошибка: код не 2xx и `{"error":"текст"}`.
 */
class XiaomiCloudService(context: Context) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** [cookies] — строка заголовка Cookie; пустая — cookies берутся из WebView (CookieManager). */
    suspend fun exchangeCookiesForToken(cookies: String, region: String): Result<MiAccountToken> = withContext(Dispatchers.IO) {
        try {
            val cookieHeader = cookies.ifBlank { CookieManager.getInstance().getCookie(cloudUrl()).orEmpty() }
            if (!cookieHeader.contains("passToken=")) {
                return@withContext Result.failure(IllegalStateException("Нет данных входа: войдите в аккаунт заново"))
            }
            val request = Request.Builder()
                .url("${cloudUrl()}/pass/token")
                .header("Cookie", cookieHeader)
                .post(JSONObject().put("region", region).toString().toRequestBody(jsonMediaType))
                .build()
            val json = execute(request)
            Result.success(
                MiAccountToken(
                    ssecurity = json.optString("ssecurity"),
                    serviceToken = json.getString("serviceToken"),
                    cUserId = json.optString("cUserId"),
                    region = region,
                    passToken = json.optString("passToken"),
                    userId = json.getString("userId"),
                    deviceId = json.optString("deviceId")
                )
            )
        } catch (e: Exception) {
            AppLogger.e("CloudService", "exchangeCookiesForToken error: ${e.message}")
            Result.failure(e)
        }
    }

    suspend fun fetchDeviceList(token: MiAccountToken, region: String): Result<List<PairedDevice>> = withContext(Dispatchers.IO) {
        try {
            val path = "/api/v1/devices"
            val nonce = UUID.randomUUID().toString()
            val signature = XiaomiCrypto.toHex(
                XiaomiCrypto.hmacSha256(token.ssecurity.toByteArray(Charsets.UTF_8), "GET&$path&$nonce".toByteArray(Charsets.UTF_8))
            )
            val request = Request.Builder()
                .url("${cloudUrl()}$path?region=$region")
                .header("X-User-Id", token.userId)
                .header("X-Service-Token", token.serviceToken)
                .header("X-Nonce", nonce)
                .header("X-Signature", signature)
                .get()
                .build()
            val array = execute(request).optJSONArray("devices")
            val devices = (0 until (array?.length() ?: 0)).map { i ->
                val obj = array!!.getJSONObject(i)
                PairedDevice(
                    name = obj.optString("name"),
                    model = obj.optString("model"),
                    mac = obj.getString("mac"),
                    encryptKey = obj.optString("encryptKey"),
                    sid = obj.optString("sid"),
                    status = obj.optInt("status", 1)
                )
            }
            AppLogger.i("CloudService", "Devices from cloud: ${devices.size}")
            Result.success(devices)
        } catch (e: Exception) {
            AppLogger.e("CloudService", "fetchDeviceList error: ${e.message}")
            Result.failure(e)
        }
    }

    private fun execute(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val error = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
                throw RuntimeException(error.ifEmpty { "Ошибка облака HTTP ${response.code}" })
            }
            return JSONObject(body)
        }
    }

    companion object {
        private const val DEFAULT_CLOUD_URL = "https://account.xiaomi.com"

        private fun cloudUrl(): String = System.getProperty("epeius.cloud_url") ?: DEFAULT_CLOUD_URL

        /** Страница входа, которую открывает WebView. */
        fun loginPageUrl(): String = "${cloudUrl()}/pass/serviceLogin"
    }
}
