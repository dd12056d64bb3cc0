// Stand-in for the cloud sign-in service that XiaomiCloudService calls at epeius.cloud_url: a
// login page that sets the userId and passToken cookies for its one account, the token exchange
// that checks them and hands out serviceToken and ssecurity, and that account's devices (the
// stand-in watch among them) for requests signed with that ssecurity. EpeiusStubServer serves it.
package online.dm27.epeius.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInCloud {

    companion object {
        const val LOGIN = "owner@example.com"
        const val PASSWORD = "watch-owner-1"
        const val USER_ID = "1812345678"
    }

    private val passTokens = HashSet<String>()
    private val sessions = HashMap<String, String>() // serviceToken → ssecurity
    private val devices = JSONArray()
        .put(device(StandInWatch.NAME, StandInWatch.MODEL, StandInWatch.MAC))
        .put(device(StandInWatch.GEN2_NAME, "xiaomi.watch.m2112", StandInWatch.GEN2_MAC))

    private fun device(name: String, model: String, mac: String) = JSONObject().put("name", name).put("model", model)
        .put("mac", mac).put("encryptKey", StandInWatch.AUTH_KEY_HEX).put("sid", "miwear").put("status", 1)

    private fun random() = UUID.randomUUID().toString().replace("-", "")

    fun handle(ex: HttpExchange, body: ByteArray) {
        val cookies = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /pass/serviceLogin" -> page(ex, 200, "")
            "POST /pass/serviceLogin" -> {
                val fields = form(String(body, Charsets.UTF_8))
                if (fields["user"] != LOGIN || fields["password"] != PASSWORD) return page(ex, 401, "Неверный логин или пароль")
                val passToken = random().also { passTokens += it }
                ex.responseHeaders.add("Set-Cookie", "userId=$USER_ID; Path=/")
                ex.responseHeaders.add("Set-Cookie", "passToken=$passToken; Path=/; HttpOnly")
                send(ex, 200, "<html><body><p>Вход выполнен</p></body></html>".toByteArray(), "text/html; charset=utf-8")
            }
            "POST /pass/token" -> {
                if (cookies["userId"] != USER_ID || cookies["passToken"] !in passTokens) return send(ex, 401, error("Сессия входа недействительна"))
                val serviceToken = random()
                val ssecurity = random().also { sessions[serviceToken] = it }
                send(ex, 200, JSONObject().put("userId", USER_ID).put("cUserId", "c" + USER_ID.reversed()).put("ssecurity", ssecurity)
                    .put("serviceToken", serviceToken).put("passToken", cookies["passToken"]).put("deviceId", "an_" + random().take(12)))
            }
            "GET /api/v1/devices" -> {
                val h = ex.requestHeaders
                val ssecurity = sessions[h.getFirst("X-Service-Token")]?.takeIf { h.getFirst("X-User-Id") == USER_ID }
                    ?: return send(ex, 401, error("Токен недействителен, войдите заново"))
                val expected = hex(hmacSha256(ssecurity.toByteArray(), "GET&/api/v1/devices&" + h.getFirst("X-Nonce")))
                if (!MessageDigest.isEqual(expected.toByteArray(), h.getFirst("X-Signature").orEmpty().toByteArray())) {
                    return send(ex, 401, error("Неверная подпись запроса"))
                }
                send(ex, 200, JSONObject().put("devices", devices))
            }
            else -> send(ex, 404, error("Not found"))
        }
    }

    private fun error(text: String) = JSONObject().put("error", text)

    private fun page(ex: HttpExchange, code: Int, note: String) = send(ex, code, ("<html><body><form method=\"post\">" +
        "<p>$note</p><input name=\"user\" placeholder=\"Логин\"><input name=\"password\" type=\"password\" placeholder=\"Пароль\">" +
        "<button type=\"submit\">Войти</button></form></body></html>").toByteArray(), "text/html; charset=utf-8")
}
