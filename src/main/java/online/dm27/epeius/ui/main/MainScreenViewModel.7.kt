package online.dm27.epeius.ui.main

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import online.dm27.epeius.data.ble.MiWearBleManager
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.model.MiAccountToken
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.storage.AppStorage

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = AppStorage(application)
    private val okHttpClient = OkHttpClient()

    // Connection & Devices
    internal val _pairedDevices = MutableStateFlow<List<PairedDevice>>(storage.getDevices())

    // Xiaomi Account Token
    internal val _accountToken = MutableStateFlow<MiAccountToken?>(storage.getToken())

    // Login Dialog visibility
    private val _isLoginDialogVisible = MutableStateFlow(false)

    // Watch Face Assets
    private val _cachedServerFaces = MutableStateFlow(storage.getDownloadedFaces())

    // EXPORT ALL KEYS & TOKENS FOR DEVELOPERS
    fun exportAllKeysAndTokens(): String {
        // Falls back to storage when the in-memory token is null or the device list is empty, so
        // the dump reflects persisted data.
        val token = _accountToken.value ?: storage.getToken()
        val devices = _pairedDevices.value.ifEmpty { storage.getDevices() }
        val session = bleManager.sessionKeys
        val connDev = bleManager.connectedDevice.value
        val devMode = storage.isDeveloperMode
        val devKey = storage.getDevApiKey()
        val devUser = storage.getDevUsername()
        val devUuid = storage.getDeviceUUID()
        val activeMac = storage.getActiveDeviceMac()

        return buildString {
            appendLine("==================================================")
            appendLine("EPEIUS: ПОЛНЫЙ ДАМП КЛЮЧЕЙ И ТОКЕНОВ")
            // The timestamp uses the device's default locale and time zone.
            appendLine("Экспортировано: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
            appendLine("==================================================")
            appendLine()

            appendLine("[ 1. АККАУНТ XIAOMI / MI FITNESS ]")
            // Empty token fields print placeholders; passToken is omitted entirely when empty.
            if (token != null) {
                appendLine("• User ID: ${token.userId.ifEmpty { "Не указан" }}")
                appendLine("• cUserId: ${token.cUserId.ifEmpty { "Не указан" }}")
                appendLine("• Регион: ${token.region}")
                appendLine("• Device ID: ${token.deviceId.ifEmpty { "epius" }}")
                appendLine("• ssecurity (Мастер-токен сессии Xiaomi Cloud):")
                appendLine("  ${token.ssecurity.ifEmpty { "(Пусто - требуется авторизация)" }}")
                appendLine("• serviceToken (Токен доступа Health API):")
                appendLine("  ${token.serviceToken.ifEmpty { "(Пусто)" }}")
                if (token.passToken.isNotEmpty()) {
                    appendLine("• passToken:")
                    appendLine("  ${token.passToken}")
                }
            } else {
                appendLine("• Аккаунт Xiaomi: не авторизован")
            }
            appendLine()

            appendLine("[ 2. СОПРЯЖЕННЫЕ ЧАСЫ И MASTER AES КЛЮЧИ ]")
            appendLine("Всего устройств в базе: ${devices.size}")
            if (devices.isEmpty()) {
                appendLine("• Устройства отсутствуют")
            } else {
                // Devices are numbered from 1.
                devices.forEachIndexed { index, dev ->
                    appendLine("${index + 1}. ${dev.name}")
                    appendLine("   • MAC-адрес: ${dev.mac}")
                    appendLine("   • Модель: ${dev.model.ifEmpty { "Vela OS" }}")
                    appendLine("   • Master AES Key (encryptKey): ${dev.encryptKey.ifEmpty { "НЕ НАЙДЕН" }}")
                    if (dev.sid.isNotEmpty()) {
                        appendLine("   • Cloud SID: ${dev.sid}")
                    }
                    appendLine("   • Статус: ${dev.status}")
                }
            }
            appendLine()

            appendLine("[ 3. АКТИВНАЯ BLUETOOTH / SPP СЕССИЯ ]")
            val isGen2 = bleManager.isGen2Device(connDev)
            // A session counts as authorized when session keys exist, or when a Gen2 device is
            // connected even without session keys; a device that is set but matches neither is
            // reported as still setting up encryption.
            if (connDev != null && (session != null || (isGen2 && bleManager.isConnected))) {
                appendLine("• Статус: ПОДКЛЮЧЕНО И АВТОРИЗОВАНО (${connDev.name})")
                appendLine("• MAC-адрес часов: ${connDev.mac}")
                if (session != null) {
                    appendLine("• Auth Key: ${XiaomiCrypto.toHex(session.authKey)}")
                    appendLine("• Session Enc Key: ${XiaomiCrypto.toHex(session.encKey)}")
                    appendLine("• Session Dec Key: ${XiaomiCrypto.toHex(session.decKey)}")
                    appendLine("• Phone Nonce: ${XiaomiCrypto.toHex(session.phoneNonce)}")
                    appendLine("• Watch Nonce: ${XiaomiCrypto.toHex(session.watchNonce)}")
                    appendLine("• Enc Nonce Counter: ${XiaomiCrypto.toHex(session.encNonce)}")
                    appendLine("• Dec Nonce Counter: ${XiaomiCrypto.toHex(session.decNonce)}")
                } else {
                    // Prints a placeholder label when the connected device has no paired record.
                    val encKey = connDev.pairedDevice?.encryptKey ?: "Используется"
                    appendLine("• Master AES Key: $encKey")
                    appendLine("• Протокол: Gen 2 BLE GATT (TX: 0x0002, RX: 0x0003)")
                }
            } else if (connDev != null) {
                appendLine("• Статус: Транспорт подключен (${connDev.name}), шифрованная сессия устанавливается")
            } else {
                appendLine("• Статус: В данный момент Bluetooth сессия не активна")
            }
            appendLine()

            appendLine("[ 4. РЕЖИМ РАЗРАБОТЧИКА EPEIUS ]")
            appendLine("• Режим разработчика: ${if (devMode) "АКТИВЕН" else "Отключен"}")
            appendLine("• Device UUID: $devUuid")
            if (devUser.isNotEmpty()) {
                appendLine("• Разработчик: $devUser")
            }
            if (devKey.isNotEmpty()) {
                appendLine("• Dev API Key: $devKey")
            }
            if (!activeMac.isNullOrEmpty()) {
                appendLine("• Активный MAC часов: $activeMac")
            }
            appendLine("==================================================")
        }
    }

    fun copyAllKeysToClipboard(context: Context) {
        val text = exportAllKeysAndTokens()
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Epeius All Keys & Tokens", text)
        cm.setPrimaryClip(clip)
    }

    fun shareAllKeys(context: Context) {
        val text = exportAllKeysAndTokens()
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "EPEIUS: Дамп ключей и токенов")
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, "Экспорт ключей и токенов EPEIUS")
        // Required when the given Context is not an Activity, such as the application context;
        // without it startActivity throws.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(shareIntent)
    }

    fun onLoginSuccess(token: MiAccountToken, devices: List<PairedDevice>) {
        storage.saveToken(token)
        _accountToken.value = token
        // An empty device list from login keeps the previously stored devices instead of wiping
        // them.
        if (devices.isNotEmpty()) {
            storage.saveDevices(devices)
            _pairedDevices.value = devices
        }
        _isLoginDialogVisible.value = false
        refreshServerData()
        checkAutoConnect()
    }

    fun refreshDevicesFromCloud(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // Returns without calling onResult when no token is held, so callers get no callback in
        // that case.
        val token = _accountToken.value ?: return
        viewModelScope.launch {
            try {
                val (ok, msg, devices) = online.dm27.epeius.ui.logic.XiaomiCloudAuth.fetchDevices(okHttpClient, token)
                if (ok) {
                    storage.saveDevices(devices)
                    _pairedDevices.value = devices
                    onResult(true, msg)
                } else {
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                // Any exception from the fetch is reported through onResult as a failure instead
                // of propagating.
                onResult(false, "Сетевая Ошибка при загрузке устройств: ${e.message}")
            }
        }
    }

    fun updateSsecurity(newSsecurity: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // Does nothing, and never calls onResult, when no token is held.
        val currentToken = _accountToken.value ?: return
        // Surrounding whitespace is trimmed before saving, then devices are re-fetched with the
        // new value.
        val updatedToken = currentToken.copy(ssecurity = newSsecurity.trim())
        storage.saveToken(updatedToken)
        _accountToken.value = updatedToken
        refreshDevicesFromCloud(onResult)
    }

    fun logout() {
        storage.clearToken()
        storage.clearDevices()
        // Clears the stored active device MAC together with the token and devices so nothing from
        // the old account stays selected.
        storage.setActiveDeviceMac("")
        _accountToken.value = null
        _pairedDevices.value = emptyList()
        bleManager.disconnect()
        // Any exception here is swallowed, so logout still completes; local state is already
        // cleared by this point.
        try {
            CookieManager.getInstance().removeAllCookies(null)
        } catch (_: Exception) {
        }
    }

    /**
     * Must be assigned before exportAllKeysAndTokens, logout or the share/copy helpers run, or
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var bleManager: MiWearBleManager

    // Delete a cached watch face locally from storage & memory flow
    fun removeCachedWatchface(item: ServerWatchfaceItem) {
        storage.removeDownloadedFace(item.id)
        // Re-reads from storage so the flow matches exactly what remains persisted.
        _cachedServerFaces.value = storage.getDownloadedFaces()
    }

}
