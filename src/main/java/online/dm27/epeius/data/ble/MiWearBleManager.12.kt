package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice

class MiWearBleManager {

    private val TAG = "MiWearBleManager"

    // ─── Active Connection States ───────────────────────────────────────────
    private val _connectedDevice = MutableStateFlow<BleWatchDevice?>(null)
    /**
     * Kept after disconnect so telemetry can still name the last watch.
     */
    private var lastConnectedWatch: BleWatchDevice? = null
    private var activeGatt: BluetoothGatt? = null
    private var currentSessionKeys: SessionKeys? = null

    private var activeAuthKey: String? = null
    /**
     * 23 bytes is the BLE ATT default until a larger MTU is negotiated.
     */
    private var negotiatedMtu: Int = 23


    // ─── Telemetry & Export Engine ───────────────────────────────────────────
    suspend fun exportWatchTelemetry(): Map<String, Any> = withContext(Dispatchers.IO) {
        // Top-level values are non-null; null entries live only inside nested maps.
        val exportMap = mutableMapOf<String, Any>()
        // The pattern writes a literal 'Z', so the time zone must be UTC or the suffix would
        // mislabel local time.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        exportMap["timestamp"] = sdf.format(java.util.Date())
        exportMap["app_version"] = "2.4.7"
        
        // Falls back to the last watch so an export after a drop still has a device section;
        // "is_connected" reports the live state separately.
        val device = _connectedDevice.value ?: lastConnectedWatch
        if (device == null) {
            exportMap["status"] = "DISCONNECTED"
            exportMap["error"] = "Часы не подключены"
            // With no current or remembered watch, only the timestamp, version, status and error
            // are returned.
            return@withContext exportMap
        }

        val isGen2 = isGen2Device(device)
        exportMap["device_name"] = device.name
        exportMap["mac_address"] = device.mac
        exportMap["protocol_family"] = if (isGen2) "Xiaomi Gen 2 (Classic SPP / BLE FE95)" else "Xiaomi Vela OS (RFCOMM SPP)"
        exportMap["is_connected"] = isConnected()

        var gattBattery: Int? = null
        var gattModel: String? = null
        var gattFw: String? = null
        var gattSerial: String? = null
        var gattHw: String? = null
        var gattMfg: String? = null

        // One failed read stops the remaining GATT reads; values read so far are kept
        if (activeGatt != null) {
            try {
                // Standard GATT services: 0x180F Battery, and 0x180A Device Information with model
                // 2A24, firmware 2A26, serial 2A25, hardware 2A27 and manufacturer 2A29.
                val batValBytes = readGattCharacteristic("180f", "2a19")
                if (batValBytes != null && batValBytes.isNotEmpty()) {
                    // Byte is signed in Kotlin; masking keeps 0x80 and above positive (0xC8 gives
                    // 200, not -56). The Battery Level characteristic holds 0 to 100.
                    gattBattery = batValBytes[0].toInt() and 0xFF
                    AppLogger.i(TAG, "GATT: считан заряд аккумулятора: $gattBattery%")
                }
                val modelBytes = readGattCharacteristic("180a", "2a24")
                gattModel = modelBytes?.let { String(it, Charsets.UTF_8).trim() }
                val fwBytes = readGattCharacteristic("180a", "2a26")
                gattFw = fwBytes?.let { String(it, Charsets.UTF_8).trim() }
                val serialBytes = readGattCharacteristic("180a", "2a25")
                gattSerial = serialBytes?.let { String(it, Charsets.UTF_8).trim() }
                val hwBytes = readGattCharacteristic("180a", "2a27")
                gattHw = hwBytes?.let { String(it, Charsets.UTF_8).trim() }
                val mfgBytes = readGattCharacteristic("180a", "2a29")
                gattMfg = mfgBytes?.let { String(it, Charsets.UTF_8).trim() }
            } catch (e: Exception) {
                AppLogger.d(TAG, "GATT reading exception: ${e.message}")
            }
        }

        // The Gen 2 path returns before any protocol query; it reports only GATT data and
        // defaults.
        if (isGen2) {
            exportMap["device"] = mutableMapOf<String, Any?>(
                "name" to device.name,
                "mac" to device.mac,
                "model" to (gattModel ?: device.pairedDevice?.model ?: "Xiaomi Watch S1"),
                "firmware" to (gattFw ?: "Gen 2 Firmware"),
                "serial_number" to (gattSerial ?: "—")
            ).apply {
                gattHw?.let { put("hardware_revision", it) }
                gattMfg?.let { put("manufacturer", it) }
                put("protocol", "Xiaomi Gen 2 (Classic SPP / BLE FE95)")
            }

            // Without a GATT battery read this reports 100 and therefore the "charged" status.
            val batteryPercent = gattBattery ?: 100
            exportMap["battery"] = mapOf(
                "percent" to batteryPercent,
                "status" to if (batteryPercent == 100) "Заряжено (100%)" else "Работает от батареи",
                "is_charging" to false
            )

            exportMap["connection"] = mapOf(
                "transport" to "BLE GATT (0xFEE1)",
                "tx_characteristic" to Gen2BleProtocol.UUID_WRITE_GEN2.toString(),
                "rx_characteristic" to Gen2BleProtocol.UUID_NOTIFY_GEN2.toString(),
                "mtu" to negotiatedMtu,
                "auth_key" to (device.pairedDevice?.encryptKey ?: activeAuthKey)
            )
            return@withContext exportMap
        }

        val sessionKeys = currentSessionKeys
        // The opcode is chosen once from the session keys, so every query below goes encrypted or
        // plain as a group.
        val dynamicOpCode = if (sessionKeys != null) OpCode.ENCRYPTED else OpCode.PLAIN

        // Parsed results of the queries below
        var parsedBatteryInfo: MiWearProtocol.ParsedBattery? = null
        var parsedDeviceInfo: MiWearProtocol.ParsedDeviceInfo? = null
        var parsedStorageInfo: MiWearProtocol.ParsedStorageInfo? = null
        var parsedWatchfaces: List<MiWearProtocol.ParsedInstalledFace> = emptyList()
        var parsedApps: List<MiWearProtocol.ParsedAppItem> = emptyList()

        // 1. Query Device Status (Type 2, ID 1)
        try {
            AppLogger.i(TAG, "Telemetry: запрос статуса устройства (Type 2, ID 1)...")
            val batPayload = MiWearProtocol.buildGetDeviceStatus()
            val batReply = requestProto(Channel.PB, dynamicOpCode, batPayload, 2, 1, 3000)
            parsedBatteryInfo = MiWearProtocol.parseBatteryFromWearPacket(batReply)
            // The status reply may already carry storage figures; the ID 62 query below replaces
            // them only when it parses something.
            parsedStorageInfo = MiWearProtocol.parseStorageFromWearPacket(batReply)
            if (parsedBatteryInfo != null) {
                AppLogger.i(TAG, "Telemetry: Распознан заряд: ${parsedBatteryInfo.percent}%, статус: ${parsedBatteryInfo.chargeStatusText}")
            }
        } catch (e: Exception) {
            AppLogger.d(TAG, "Device status query: ${e.message}")
        }

        // 2. Query Storage Info (Type 2, ID 62)
        try {
            AppLogger.i(TAG, "Telemetry: запрос Flash-памяти (Type 2, ID 62)...")
            val storagePayload = MiWearProtocol.buildGetStorageInfo()
            val storageReply = requestProto(Channel.PB, dynamicOpCode, storagePayload, 2, 62, 2500)
            val sInfo = MiWearProtocol.parseStorageFromWearPacket(storageReply)
            if (sInfo != null) {
                parsedStorageInfo = sInfo
                AppLogger.i(TAG, "Telemetry: Память: ${sInfo.usedMb}/${sInfo.totalMb} МБ (${sInfo.percentUsed}%)")
            }
        } catch (e: Exception) {
            AppLogger.d(TAG, "Storage info query (ID 62): ${e.message}")
        }

        // 3. Query Device Info (Type 2, ID 2)
        try {
            AppLogger.i(TAG, "Telemetry: запрос оборудования и прошивки (Type 2, ID 2)...")
            val deviceInfoPayload = MiWearProtocol.buildGetDeviceInfo()
            val deviceInfoReply = requestProto(Channel.PB, dynamicOpCode, deviceInfoPayload, 2, 2, 3000)
            parsedDeviceInfo = MiWearProtocol.parseDeviceInfoFromWearPacket(deviceInfoReply)
            // Если memory ещё нет из storage query — возьмём из device info
            if (parsedStorageInfo == null) {
                parsedStorageInfo = MiWearProtocol.parseStorageFromWearPacket(deviceInfoReply)
            }
        } catch (e: Exception) {
            AppLogger.d(TAG, "Device info query: ${e.message}")
        }

        // 4. Query Installed Apps (Type 20, ID 0)
        try {
            AppLogger.i(TAG, "Telemetry: Запрос установленных JS-приложений (Type 20, ID 0)...")
            val appsPayload = MiWearProtocol.buildGetInstalledApps()
            val appsReply = requestProto(Channel.PB, dynamicOpCode, appsPayload, 20, 0, 3000)
            parsedApps = MiWearProtocol.parseInstalledAppsFromWearPacket(appsReply)
            AppLogger.i(TAG, "Telemetry: Найдено JS-приложений: ${parsedApps.size}")
        } catch (e: Exception) {
            AppLogger.d(TAG, "Installed apps query: ${e.message}")
        }

        // 5. Query Installed Watchfaces (Type 4, ID 0)
        try {
            AppLogger.i(TAG, "Telemetry: запрос установленных циферблатов (Type 4, ID 0)...")
            val facesPayload = MiWearProtocol.buildGetInstalledWatchfaces()
            val facesReply = requestProto(Channel.PB, dynamicOpCode, facesPayload, 4, 0, 3000)
            parsedWatchfaces = MiWearProtocol.parseInstalledWatchfacesFromWearPacket(facesReply)
        } catch (e: Exception) {
            AppLogger.d(TAG, "Watchfaces query: ${e.message}")
        }

        // ── Build expert JSON map ───────────────────────────────────────────

        // Battery section
        val finalBattery = parsedBatteryInfo?.percent ?: gattBattery
        // Unknown charging state is reported as false.
        val isChargingBool = parsedBatteryInfo?.isCharging ?: false
        val batteryMap = mutableMapOf<String, Any?>()
        if (finalBattery != null) {
            batteryMap["percent"] = finalBattery
            // Status order: the text the watch sends, then charging, then a full 100, else on
            // battery.
            batteryMap["status"] = parsedBatteryInfo?.chargeStatusText ?: if (isChargingBool) "Идет зарядка" else if (finalBattery == 100) "Заряжено (100%)" else "Работает от батареи"
            batteryMap["is_charging"] = isChargingBool
            // Written as display text with a unit; "temperature_c" below keeps the bare number.
            parsedBatteryInfo?.temperatureC?.let { batteryMap["temperature"] = "$it °C" }
        } else {
            // The key stays present with a null value, so consumers can tell "not read" from a
            // missing section.
            batteryMap["percent"] = null
            batteryMap["status"] = "Не удалось прочитать"
            batteryMap["is_charging"] = false
        }
        // Добавляем температуру если известна
        parsedBatteryInfo?.temperatureC?.let {
            batteryMap["temperature_c"] = it
        }
        exportMap["battery"] = batteryMap

        // Device identity section (use parsed data if available, else GATT, else pairedDevice)
        val resolvedModel = parsedDeviceInfo?.model
            ?: gattModel ?: device.pairedDevice?.model ?: "Xiaomi Vela Watch"
        val resolvedFw = parsedDeviceInfo?.firmwareVersion
            ?: gattFw ?: "Vela OS"
        val resolvedSerial = parsedDeviceInfo?.serialNumber
            ?: gattSerial ?: "—"

        exportMap["device"] = mutableMapOf<String, Any?>(
            "name" to device.name,
            "mac" to device.mac,
            "model" to resolvedModel,
            "firmware" to resolvedFw,
            "serial_number" to resolvedSerial
        ).apply {
            parsedDeviceInfo?.productDevice?.let { put("board_code", it) }
            gattHw?.let { put("hardware_revision", it) }
            gattMfg?.let { put("manufacturer", it) }
            put("protocol", "Xiaomi Vela OS (RFCOMM SPP)")
        }

        // Storage section
        parsedStorageInfo?.let { si ->
            exportMap["storage"] = mapOf(
                "total_mb" to si.totalMb,
                "used_mb" to si.usedMb,
                "free_mb" to si.freeMb,
                "used_percent" to si.percentUsed
            )
        }

        // Installed Apps section
        if (parsedApps.isNotEmpty()) {
            // Left out when empty, so a missing key covers both "none installed" and "query
            // failed".
            exportMap["installed_apps"] = parsedApps.map { app ->
                mapOf(
                    "package_name" to app.packageName,
                    "name" to app.appName,
                    "version_code" to app.versionCode,
                    "can_remove" to app.canRemove
                )
            }
        }

        // Installed Watchfaces section
        if (parsedWatchfaces.isNotEmpty()) {
            // Same rule as apps: absent when the list is empty or the query failed.
            exportMap["installed_watchfaces"] = parsedWatchfaces.map { face ->
                mapOf(
                    "id" to face.id,
                    "name" to face.name,
                    "is_current" to face.isCurrent,
                    "can_remove" to face.canRemove
                )
            }
        }

        // Connection section
        exportMap["connection"] = mapOf(
            "is_connected" to isConnected(),
            "transport" to "Bluetooth Classic RFCOMM (Port 5)",
            "session_encrypted" to (sessionKeys != null),
            "mtu" to negotiatedMtu,
            "dhcp_server" to "192.168.0.1 (RFC 2131 Active)",
            "master_aes_key" to (device.pairedDevice?.encryptKey ?: activeAuthKey)
        )

        exportMap
    }

}
