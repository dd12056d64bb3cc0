// Stand-in for the app's own HTTP server: the catalog, download, developer, promo, update and
// open-upload API that EpeiusApiClient calls at EpeiusSecurity.getBaseUrl(). It works from the
// small data folder stubs/server-data (faces, previews, categories, promos, version record and
// .apk, developer keys, banned devices) and keeps uploads, queues and download counts in memory.
// It also serves StandInCloud, the sign-in service stand-in, on the same port. Point the app at it
// with the system properties epeius.base_url and epeius.cloud_url; the README shows how to run it.
package online.dm27.epeius.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import online.dm27.epeius.data.crypto.EpeiusSecurity
import org.json.JSONArray
import org.json.JSONObject

class EpeiusStubServer(
    private val dataDir: File = File(System.getProperty("epeius.stub_data", "stubs/server-data")),
    port: Int = 0,
    host: InetAddress? = InetAddress.getLoopbackAddress()
) {
    // The app's own shared secret, read from EpeiusSecurity itself so that both sides use one.
    private val secret = EpeiusSecurity::class.java.getDeclaredField("APP_SECRET_KEY")
        .apply { isAccessible = true }.get(null).toString().toByteArray(Charsets.UTF_8)

    private val faces = objects("faces.json").toMutableList()
    private val files = faces.associate { it.getString("id") to File(dataDir, "faces/" + it.getString("file")).readBytes() }.toMutableMap()
    private val categories = JSONArray(File(dataDir, "categories.json").readText())
    private val devKeys = objects("dev_keys.json").associateBy { it.getString("key") }
    private val banned = objects("banned_devices.json").associateBy { it.getString("device_uuid") }
    private val pending = HashMap<String, ArrayDeque<String>>() // dev key → queued face ids
    private val usedNonces = HashSet<String>()
    private val cloud = StandInCloud()
    private val server = HttpServer.create(InetSocketAddress(host, port), 0)

    val baseUrl get() = "http://localhost:${server.address.port}"

    init {
        faces.forEach { it.put("file_size", files.getValue(it.getString("id")).size) }
        // The default executor runs one exchange at a time, so the state above needs no locks.
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, message(e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun objects(name: String): List<JSONObject> =
        JSONArray(File(dataDir, name).readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        if (path.startsWith("/pass/") || path == "/api/v1/devices") return cloud.handle(ex, body)
        val apiKey = ex.requestHeaders.getFirst("X-API-Key").orEmpty()
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val signed = path.startsWith("/api/v1/app/watchfaces/") || path.startsWith("/api/v1/secure/download/") ||
            path == "/api/v1/app/handshake"
        if (signed && !signatureValid(ex, body)) return send(ex, 401, message("Неверная подпись запроса"))
        if (signed && ex.requestHeaders.getFirst("X-Epeius-Device-UUID") in banned) return send(ex, 403, message("Устройство заблокировано"))

        // Secure paths end in a face id, which is cut off for the routing.
        val route = if (path.startsWith("/api/v1/secure/")) path.substringBeforeLast('/') else path
        when ("${ex.requestMethod} $route") {
            "POST /api/v1/app/handshake" -> handshake(ex, JSONObject(String(body, Charsets.UTF_8)))
            "GET /api/v1/app/watchfaces/top" -> sendFaces(ex, faces.filter { !it.optBoolean("is_test") && fits(it, query["model"]) }
                .sortedByDescending { it.optInt("downloads_count") }.take(limit))
            "GET /api/v1/app/watchfaces/catalog" -> sendFaces(ex, catalog(query).drop(query["offset"]?.toIntOrNull() ?: 0).take(limit))
            "GET /api/v1/app/watchfaces/test" ->
                if ((query["dev_key"] ?: ex.requestHeaders.getFirst("X-Epeius-DevKey")) !in devKeys) send(ex, 403, message("Неверный ключ разработчика"))
                else sendFaces(ex, faces.filter { it.optBoolean("is_test") && fits(it, query["model"]) })
            "GET /api/v1/secure/preview", "GET /api/v1/secure/preview-aod" -> {
                val base = face(path)?.optString("file").orEmpty().substringBeforeLast('.')
                val image = File(dataDir, "previews/$base${if ("aod" in path) "_aod" else ""}.png")
                if (base.isEmpty() || !image.isFile) send(ex, 404, message("Нет превью"))
                else send(ex, 200, image.readBytes(), "image/png")
            }
            "GET /api/v1/secure/download" -> {
                val face = face(path) ?: return send(ex, 404, message("Циферблат не найден"))
                face.put("downloads_count", face.optInt("downloads_count") + 1)
                send(ex, 200, encrypt(files.getValue(face.getString("id"))), "application/octet-stream")
            }
            "POST /api/v1/app/dev/verify" -> {
                val dev = devKeys[JSONObject(String(body, Charsets.UTF_8)).optString("dev_api_key")]
                    ?: return send(ex, 403, message("Неверный ключ разработчика").put("valid", false))
                send(ex, 200, JSONObject(dev.getJSONObject("permissions").toString()).put("valid", true)
                    .put("username", dev.getString("username")).put("role", dev.getString("role")))
            }
            "GET /api/v1/app/promos" -> send(ex, 200, JSONArray(objects("promos.json")
                .filter { it.optInt("is_active", 1) == 1 }.sortedBy { it.optInt("sort_order") }))
            "GET /api/v1/app/version" -> {
                val version = JSONObject(File(dataDir, "version.json").readText())
                version.put("apk_size", File(dataDir, version.remove("file") as String).length())
                send(ex, 200, version)
            }
            "GET /api/v1/app/download/apk" -> send(ex, 200, File(dataDir, JSONObject(File(dataDir, "version.json").readText())
                .getString("file")).readBytes(), "application/vnd.android.package-archive")
            "POST /api/v1/open/upload" -> upload(ex, body, apiKey)
            "GET /api/v1/open/pending-install" -> {
                if (apiKey !in devKeys) return send(ex, 403, message("Неверный API-ключ"))
                val face = pending[apiKey]?.removeFirstOrNull()?.let { id -> faces.find { it.getString("id") == id } }
                send(ex, 200, JSONObject().put("has_pending", face != null).put("watchface", face?.let(::out)))
            }
            else -> send(ex, 404, message("Not found"))
        }
    }

    private fun handshake(ex: HttpExchange, req: JSONObject) {
        banned[req.optString("device_uuid")]?.let { ban ->
            return send(ex, 403, JSONObject().put("status", "BANNED")
                .put("ban_info", JSONObject(ban, arrayOf("reason", "banned_until", "ban_id"))))
        }
        val dev = devKeys[req.optString("dev_api_key")]
        send(ex, 200, JSONObject().put("status", "OK").put("is_developer", dev != null)
            .put("developer_name", dev?.getString("username") ?: JSONObject.NULL)
            .put("categories", categories).put("total_faces", faces.count { !it.optBoolean("is_test") })
            .put("server_time", System.currentTimeMillis() / 1000).put("community_url", "https://community.example/stub-server"))
    }

    // q matches title or author; category matches a category's id, name or type (faces list names).
    private fun catalog(query: Map<String, String>): List<JSONObject> {
        val q = query["q"].orEmpty()
        val category = query["category"].orEmpty()
        val names = (0 until categories.length()).map { categories.getJSONObject(it) }
            .filter { c -> listOf("id", "name", "type").any { c.opt(it).toString() == category } }.map { it.getString("name") } + category
        return faces.filter { f ->
            !f.optBoolean("is_test") && fits(f, query["model"]) &&
                (q.isEmpty() || listOf("title", "author_name").any { f.optString(it).contains(q, ignoreCase = true) }) &&
                (category.isEmpty() || (0 until f.getJSONArray("categories").length()).any { f.getJSONArray("categories").getString(it) in names })
        }.sortedByDescending { it.optString("created_at") }
    }

    private fun upload(ex: HttpExchange, body: ByteArray, apiKey: String) {
        val dev = devKeys[apiKey]?.takeIf { it.getJSONObject("permissions").optBoolean("can_publish") }
            ?: return send(ex, 403, message("Неверный API-ключ"))
        // Multipart parts split on the boundary; ISO-8859-1 keeps every byte as one char.
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        val parts = ("\r\n" + String(body, Charsets.ISO_8859_1)).split("\r\n--$boundary").drop(1).filter { !it.startsWith("--") }
            .associate { part ->
                Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) to
                    part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        fun text(name: String) = parts[name]?.toString(Charsets.UTF_8).orEmpty()
        val file = parts["file"]?.takeIf { boundary.isNotEmpty() && it.isNotEmpty() } ?: return send(ex, 400, message("Нет файла"))
        val id = UUID.randomUUID().toString()
        faces += JSONObject().put("id", id).put("watchface_id", "").put("title", text("title"))
            .put("author_name", dev.getString("username")).put("description", "").put("target_model", text("target_model"))
            .put("categories", JSONArray()).put("downloads_count", 0).put("file_size", file.size).put("has_aod", false)
            .put("is_test", text("is_test") == "true").put("created_at", Instant.now().toString())
        files[id] = file
        if (text("auto_install") == "true") pending.getOrPut(apiKey) { ArrayDeque() }.add(id)
        send(ex, 200, JSONObject().put("id", id).put("status", "OK"))
    }

    private fun signatureValid(ex: HttpExchange, body: ByteArray): Boolean {
        val nonce = ex.requestHeaders.getFirst("X-Epeius-Nonce") ?: return false
        val timestamp = ex.requestHeaders.getFirst("X-Epeius-Timestamp") ?: return false
        val signature = ex.requestHeaders.getFirst("X-Epeius-Signature") ?: return false
        if (abs(System.currentTimeMillis() / 1000 - (timestamp.toLongOrNull() ?: 0)) > 300) return false
        val text = "${ex.requestMethod}\n${ex.requestURI.rawPath}\n$timestamp\n$nonce\n${hex(sha256(body))}"
        return MessageDigest.isEqual(hex(hmacSha256(secret, text)).toByteArray(), signature.toByteArray()) &&
            usedNonces.add(nonce)
    }

    // AES-256-GCM under SHA-256 of the secret: nonce(12) ‖ ciphertext ‖ tag(16), as decryptPayload reads it.
    private fun encrypt(plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sha256(secret), "AES"), GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(plain)
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun face(path: String) = faces.find { it.getString("id") == path.substringAfterLast('/') }

    private fun fits(face: JSONObject, model: String?) =
        model.isNullOrEmpty() || face.optString("target_model") == model || face.optString("target_model") == "all"

    private fun out(face: JSONObject) = JSONObject(face, arrayOf("id", "watchface_id", "title", "author_name", "description", "categories",
        "downloads_count", "file_size", "has_aod", "is_test", "target_model", "created_at"))

    private fun sendFaces(ex: HttpExchange, list: List<JSONObject>) = send(ex, 200, JSONObject().put("watchfaces", JSONArray(list.map(::out))))
}

internal fun form(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

internal fun message(text: String) = JSONObject().put("message", text)

internal fun send(ex: HttpExchange, code: Int, json: Any) = send(ex, code, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

internal fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
    ex.responseBody.write(bytes)
    println("${ex.requestMethod} ${ex.requestURI} -> $code")
}

internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

internal fun hmacSha256(key: ByteArray, text: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray(Charsets.UTF_8))

/** Runs the stand-in alone: port (default 8080) on every interface of this machine. */
fun main(args: Array<String>) {
    val server = EpeiusStubServer(port = args.firstOrNull()?.toInt() ?: 8080, host = null).start()
    println("Epeius stub server at ${server.baseUrl}; start the app with -Depeius.base_url=${server.baseUrl} -Depeius.cloud_url=${server.baseUrl}")
}
