/*
 * Keeps app settings, the account token, paired devices and a cache of downloaded watchfaces in
 * one private SharedPreferences file. Secret strings are stored as
 * "enc:<iv_hex>:<ciphertext_hex>", made with AES-128-CTR and a key derived from SHA-256 of a
 * per-install UUID that lives in the same preferences. On read, a value without the prefix is
 * returned unchanged. Lists are stored as JSON array strings, and each list change reads, edits
 * and rewrites the whole array. Every write goes through apply(), which updates memory at once and
 * saves to disk later.
 */
package online.dm27.epeius.data.storage

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.model.MiAccountToken
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.ThemeMode

/**
 * Each instance opens the same preferences file, so all instances share their data.
 */
class AppStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("epeius_storage", Context.MODE_PRIVATE)

    /**
     * Вычисляет ключ шифрования на основе уникального ID устройства и приватной соли
     */
    private fun getStorageKey(): ByteArray {
        // If device_uuid is removed, a new UUID and key are made, so values encrypted earlier
        // decrypt to wrong bytes. CTR raises no error for this, so decryptVal returns garbled
        // text, not an empty string.
        val uuid = getDeviceUUID()
        val saltString = "epeius_secure_vault_2026_$uuid"
        val hash = XiaomiCrypto.sha256(saltString.toByteArray(Charsets.UTF_8))
        return hash.copyOf(16) // Берем первые 16 байт (128 бит) для AES-128-CTR
    }

    /**
     * Шифрует строку с помощью AES-128-CTR. 
     * Возвращает Hex-представление: enc:<iv_hex>:<ciphertext_hex>
     */
    private fun encryptVal(plain: String): String {
        // An empty value stays empty, and decryptVal maps an empty value back to empty, so the
        // round trip holds.
        if (plain.isEmpty()) return ""
        val key = getStorageKey()
        // A fresh random IV on each call means the same plaintext gives a different stored value
        // every time.
        val iv = XiaomiCrypto.randomBytes(16)
        val ciphertext = XiaomiCrypto.aes128CtrCrypt(key, iv, plain.toByteArray(Charsets.UTF_8))
        // Example: a 16-byte IV gives 32 hex chars, and the ciphertext is as long as the UTF-8
        // input, so "abc" becomes "enc:" + 32 hex + ":" + 6 hex.
        return "enc:${XiaomiCrypto.toHex(iv)}:${XiaomiCrypto.toHex(ciphertext)}"
    }

    /**
     * Дешифрует строку
     */
    private fun decryptVal(stored: String?): String {
        if (stored.isNullOrEmpty()) return ""
        if (!stored.startsWith("enc:")) return stored // Незашифрованное значение возвращается как есть
        
        return try {
            // Hex never contains ':', so a well-formed value splits into exactly ["enc", iv,
            // ciphertext].
            val parts = stored.split(":")
            // This return leaves decryptVal itself with an empty result for a malformed value.
            if (parts.size != 3) return ""
            val iv = XiaomiCrypto.fromHex(parts[1])
            val ciphertext = XiaomiCrypto.fromHex(parts[2])
            val key = getStorageKey()
            // CTR is symmetric, so the same call that encrypted also decrypts.
            val decrypted = XiaomiCrypto.aes128CtrCrypt(key, iv, ciphertext)
            String(decrypted, Charsets.UTF_8)
        } catch (_: Exception) {
            "" // Повреждённое значение
        }
    }

    fun getDeviceUUID(): String {
        // The UUID is created once, on the first call, and then reused. Because apply() updates
        // memory at once, an immediate second call sees the same value.
        var uuid = prefs.getString("device_uuid", null)
        if (uuid.isNullOrEmpty()) {
            uuid = UUID.randomUUID().toString()
            prefs.edit().putString("device_uuid", uuid).apply()
        }
        return uuid
    }

    // --- Theme ---
    fun getTheme(): ThemeMode {
        // A missing key defaults to DARK_ORANGE. For example, "CYBERPUNK" gives SUPER_AMOLED, and
        // a name matching no entry also falls back to DARK_ORANGE.
        val stored = prefs.getString("app_theme", "DARK_ORANGE")
        // Некоторые названия тем сопоставляются с другими темами
        return when (stored) {
            "DARK_OLED" -> ThemeMode.DARK_ORANGE
            "LIGHT" -> ThemeMode.LIGHT_ORANGE
            "CYBERPUNK" -> ThemeMode.SUPER_AMOLED
            "SUPER_AMOLED" -> ThemeMode.SUPER_AMOLED
            "DARK_ORANGE" -> ThemeMode.DARK_ORANGE
            "LIGHT_ORANGE" -> ThemeMode.LIGHT_ORANGE
            else -> ThemeMode.entries.find { it.name == stored } ?: ThemeMode.DARK_ORANGE
        }
    }

    fun setTheme(theme: ThemeMode) {
        // The enum name is stored, and getTheme matches it back by name.
        prefs.edit().putString("app_theme", theme.name).apply()
    }

    // --- Developer Mode ---
    fun isDeveloperMode(): Boolean = prefs.getBoolean("dev_mode_enabled", false)
    fun setDeveloperMode(enabled: Boolean) {
        prefs.edit().putBoolean("dev_mode_enabled", enabled).apply()
    }

    /**
     * A stored value without the "enc:" prefix is returned as it is.
     */
    fun getDevApiKey(): String = decryptVal(prefs.getString("dev_api_key", ""))
    fun setDevApiKey(key: String) {
        prefs.edit().putString("dev_api_key", encryptVal(key)).apply()
    }

    /**
     * Username and role are stored unencrypted.
     */
    fun getDevUsername(): String = prefs.getString("dev_username", "") ?: ""
    fun setDevUsername(name: String) {
        prefs.edit().putString("dev_username", name).apply()
    }

    fun getDevRole(): String = prefs.getString("dev_role", "developer") ?: "developer"
    fun setDevRole(role: String) {
        prefs.edit().putString("dev_role", role).apply()
    }

    /**
     * The mode flag is set to false rather than removed. dev_tab_unlocked is left as it is.
     */
    fun clearDevMode() {
        prefs.edit()
            .putBoolean("dev_mode_enabled", false)
            .remove("dev_api_key")
            .remove("dev_username")
            .remove("dev_role")
            .apply()
    }

    // --- Mi Account Token ---
    fun saveToken(token: MiAccountToken) {
        // Only ssecurity, serviceToken and passToken are encrypted. IDs and region are stored as
        // plain text.
        prefs.edit()
            .putString("ssecurity", encryptVal(token.ssecurity))
            .putString("service_token", encryptVal(token.serviceToken))
            .putString("c_user_id", token.cUserId)
            .putString("region", token.region)
            .putString("pass_token", encryptVal(token.passToken))
            .putString("user_id", token.userId)
            .putString("device_id", token.deviceId)
            .apply()
    }

    fun getToken(): MiAccountToken? {
        // Only the service token decides whether a token exists. If it is missing, empty or fails
        // to parse, the result is null whatever the other fields hold.
        val stoken = decryptVal(prefs.getString("service_token", null))
        if (stoken.isEmpty()) return null
        val ssec = decryptVal(prefs.getString("ssecurity", ""))
        val cUser = prefs.getString("c_user_id", "") ?: ""
        val reg = prefs.getString("region", "ru") ?: "ru"
        val pt = decryptVal(prefs.getString("pass_token", ""))
        val uid = prefs.getString("user_id", "") ?: ""
        val did = prefs.getString("device_id", "") ?: ""
        // The arguments are positional and follow the order in which saveToken reads the fields.
        return MiAccountToken(ssec, stoken, cUser, reg, pt, uid, did)
    }

    /**
     * region is not removed, so the next saved or read token still sees the old region.
     */
    fun clearToken() {
        prefs.edit()
            .remove("ssecurity")
            .remove("service_token")
            .remove("c_user_id")
            .remove("pass_token")
            .remove("user_id")
            .remove("device_id")
            .apply()
    }

    // --- Devices ---
    fun clearDevices() {
        // The active MAC is cleared together with the list.
        prefs.edit().remove("saved_devices").remove("active_device_mac").apply()
    }

    /**
     * This replaces the whole stored list. Only encrypt_key is encrypted, with a new IV for each
     * entry on every save.
     */
    fun saveDevices(devices: List<PairedDevice>) {
        val array = JSONArray()
        for (d in devices) {
            val obj = JSONObject()
            obj.put("name", d.name)
            obj.put("model", d.model)
            obj.put("mac", d.mac)
            obj.put("encrypt_key", encryptVal(d.encryptKey))
            obj.put("sid", d.sid)
            obj.put("status", d.status)
            array.put(obj)
        }
        prefs.edit().putString("saved_devices", array.toString()).apply()
    }

    fun getDevices(): List<PairedDevice> {
        val json = prefs.getString("saved_devices", null) ?: return emptyList()
        val list = mutableListOf<PairedDevice>()
        // If parsing fails part way, entries read before the failure are still returned.
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // A missing status becomes 1 and a missing name becomes "Unknown Watch".
                list.add(PairedDevice(
                    name = obj.optString("name", "Unknown Watch"),
                    model = obj.optString("model", ""),
                    mac = obj.optString("mac", ""),
                    encryptKey = decryptVal(obj.optString("encrypt_key", "")),
                    sid = obj.optString("sid", ""),
                    status = obj.optInt("status", 1)
                ))
            }
        } catch (e: Exception) {
            // Ignore parsing errors
        }
        return list
    }

    /**
     * Devices are matched by MAC, ignoring case, so "AA:BB" replaces a stored "aa:bb" in its
     * original position. If no device matches, the new one is appended.
     */
    fun addDevice(device: PairedDevice) {
        val current = getDevices().toMutableList()
        val index = current.indexOfFirst { it.mac.equals(device.mac, ignoreCase = true) }
        if (index >= 0) {
            current[index] = device
        } else {
            current.add(device)
        }
        saveDevices(current)
    }

    /**
     * The active MAC is not checked against the saved device list.
     */
    fun getActiveDeviceMac(): String? = prefs.getString("active_device_mac", null)
    fun setActiveDeviceMac(mac: String) {
        prefs.edit().putString("active_device_mac", mac).apply()
    }

    /**
     * The default model is "rw5" when nothing has been set.
     */
    fun getSelectedWatchModel(): String {
        return prefs.getString("selected_watch_model", "rw5") ?: "rw5"
    }

    fun setSelectedWatchModel(modelId: String) {
        prefs.edit().putString("selected_watch_model", modelId).apply()
    }

    fun getCommunityUrl(): String {
        return prefs.getString("community_url", "https://community.example/watchfaces") ?: "https://community.example/watchfaces"
    }

    fun setCommunityUrl(url: String) {
        prefs.edit().putString("community_url", url).apply()
    }

    // --- Downloaded Watchfaces Cache ---
    fun getDownloadedFaces(): List<ServerWatchfaceItem> {
        // id, watchface_id, title and author_name are read with getString. If an entry lacks one,
        // parsing stops there and only the earlier entries are returned.
        val json = prefs.getString("cached_downloaded_faces", null) ?: return emptyList()
        val list = mutableListOf<ServerWatchfaceItem>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val cats = mutableListOf<String>()
                val catsArray = obj.optJSONArray("categories")
                if (catsArray != null) {
                    for (j in 0 until catsArray.length()) {
                        cats.add(catsArray.getString(j))
                    }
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
        } catch (_: Exception) {
        }
        return list
    }

    fun saveDownloadedFace(item: ServerWatchfaceItem) {
        val current = getDownloadedFaces().toMutableList()
        // An id that already exists means nothing is written. A new item goes to index 0, so the
        // list stays newest first.
        if (current.none { it.id == item.id }) {
            current.add(0, item) // Помещаем последние скачанные в самое начало
            // These key names must match the reads in getDownloadedFaces and the writes in
            // removeDownloadedFace.
            val array = JSONArray()
            for (wf in current) {
                val obj = JSONObject()
                obj.put("id", wf.id)
                obj.put("watchface_id", wf.watchface_id)
                obj.put("title", wf.title)
                obj.put("description", wf.description)
                obj.put("price", wf.price)
                obj.put("author_name", wf.author_name)
                val catsArray = JSONArray()
                for (c in wf.categories) catsArray.put(c)
                obj.put("categories", catsArray)
                obj.put("downloads_count", wf.downloads_count)
                obj.put("file_size", wf.file_size)
                obj.put("has_aod", wf.has_aod)
                obj.put("is_test", wf.is_test)
                obj.put("target_model", wf.target_model)
                obj.put("created_at", wf.created_at)
                array.put(obj)
            }
            prefs.edit().putString("cached_downloaded_faces", array.toString()).apply()
        }
    }

    fun removeDownloadedFace(id: String) {
        // The list is rewritten even when the id is absent, so any truncation caused by a
        // malformed entry becomes permanent.
        val current = getDownloadedFaces().filter { it.id != id }
        val array = JSONArray()
        for (wf in current) {
            val obj = JSONObject()
            obj.put("id", wf.id)
            obj.put("watchface_id", wf.watchface_id)
            obj.put("title", wf.title)
            obj.put("description", wf.description)
            obj.put("price", wf.price)
            obj.put("author_name", wf.author_name)
            val catsArray = JSONArray()
            for (c in wf.categories) catsArray.put(c)
            obj.put("categories", catsArray)
            obj.put("downloads_count", wf.downloads_count)
            obj.put("file_size", wf.file_size)
            obj.put("has_aod", wf.has_aod)
            obj.put("is_test", wf.is_test)
            obj.put("target_model", wf.target_model)
            obj.put("created_at", wf.created_at)
            array.put(obj)
        }
        prefs.edit().putString("cached_downloaded_faces", array.toString()).apply()
    }

    // --- Dev Tab Unlocked flag ---
    fun isDevTabUnlocked(): Boolean {
        // This flag is separate from dev_mode_enabled, and clearDevMode does not reset it.
        return prefs.getBoolean("dev_tab_unlocked", false)
    }

    fun setDevTabUnlocked(unlocked: Boolean) {
        prefs.edit().putBoolean("dev_tab_unlocked", unlocked).apply()
    }
}
