package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice

/**
 * Runs one connection attempt: it returns true only after authentication succeeds, and every
 * failure path calls manager.disconnect() and returns false.
 */
internal class Gen2ConnectCoroutine(
    private val bleDevice: BleWatchDevice,
    private val manager: MiWearBleManager,
    private val authKeyHex: String
) {
    suspend fun connect(): Boolean {
        AppLogger.i("MiWearBleManager", "Gen 2: Начинаем подключение к ${bleDevice.name} (${bleDevice.mac})...")
        // Clears state from any earlier session so stale characteristics or pending responses are
        // not reused by this attempt.
        manager.isGen2Connected = false
        manager.gen2WriteChar = null
        manager.gen2NotifyChar = null
        manager.gen2ResponseDeferredMap.clear()

        val connectedDeferred = CompletableDeferred<Boolean>()
        val mtuDeferred = CompletableDeferred<Boolean>()
        val servicesDeferred = CompletableDeferred<Boolean>()
        val cccdDeferred = CompletableDeferred<Boolean>()

        val gattCallback = Gen2GattCallback(
            connectedDeferred = connectedDeferred,
            manager = manager,
            mtuDeferred = mtuDeferred,
            servicesDeferred = servicesDeferred,
            cccdDeferred = cccdDeferred
        )

        try {
            AppLogger.i("MiWearBleManager", "Gen 2: Подключение BluetoothGatt (TRANSPORT_LE)...")
            val gatt = bleDevice.device.connectGatt(
                manager.context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )
            manager.activeGatt = gatt

            // Waits up to 10 s. A timeout (null) or a false from the callback both count as
            // failure, as does activeGatt having been cleared meanwhile.
            val connected = withTimeoutOrNull(10000) { connectedDeferred.await() }
            if (connected != true || manager.activeGatt == null) {
                AppLogger.e("MiWearBleManager", "Gen 2: Не удалось установить GATT подключение к ${bleDevice.mac}")
                manager.disconnect()
                return false
            }

            // Шаг 1: Запрос MTU
            AppLogger.i("MiWearBleManager", "Gen 2: Запрос MTU 512...")
            // The MTU result is ignored. A failure, or no answer within 2.5 s, is only logged, and
            // setup continues with whatever MTU is in effect.
            try {
                gatt.requestMtu(512)
                withTimeoutOrNull(2500) { mtuDeferred.await() }
            } catch (e: Exception) {
                AppLogger.w("MiWearBleManager", "Gen 2 MTU request failed: " + e.message)
            }

            // Шаг 2: Поиск GATT служб
            AppLogger.i("MiWearBleManager", "Gen 2: Поиск GATT служб...")
            gatt.discoverServices()
            val servicesFound = withTimeoutOrNull(8000) { servicesDeferred.await() }
            if (servicesFound != true) {
                AppLogger.e("MiWearBleManager", "Gen 2: Поиск служб завершился ошибкой или таймаутом")
                manager.disconnect()
                return false
            }

            var gen2Tx: BluetoothGattCharacteristic? = null
            var gen2Rx: BluetoothGattCharacteristic? = null

            // Поиск характеристик в сервисе, UUID которого содержит fee1
            for (service in gatt.services) {
                val sUuid = service.uuid.toString().lowercase()
                // These are substring matches on the full UUID string, so "0002" or "0003" may
                // match anywhere in it. If several characteristics match, the last one wins.
                if (sUuid.contains("fee1")) {
                    for (char in service.characteristics) {
                        val cUuid = char.uuid.toString().lowercase()
                        if (cUuid.contains("0002")) gen2Tx = char
                        else if (cUuid.contains("0003")) gen2Rx = char
                    }
                }
            }

            // Запасной поиск по всем службам, если характеристики не найдены
            if (gen2Tx == null || gen2Rx == null) {
                for (service in gatt.services) {
                    for (char in service.characteristics) {
                        val cUuid = char.uuid.toString().lowercase()
                        val canWrite =
                            (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        val canNotify =
                            (char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        // The fallback also requires write or notify/indicate support. The null
                        // checks keep the first match, unlike the loop above.
                        if (gen2Tx == null && canWrite && cUuid.contains("0002")) gen2Tx = char
                        if (gen2Rx == null && canNotify && cUuid.contains("0003")) gen2Rx = char
                    }
                }
            }

            if (gen2Tx == null || gen2Rx == null) {
                AppLogger.e("MiWearBleManager", "Gen 2: Характеристики 0x0002 (TX) / 0x0003 (RX) не найдены!")
                manager.disconnect()
                return false
            }
            manager.gen2WriteChar = gen2Tx
            manager.gen2NotifyChar = gen2Rx
            AppLogger.i(
                "MiWearBleManager",
                "Gen 2: Характеристики найдены: TX=" + gen2Tx.uuid + ", RX=" + gen2Rx.uuid
            )

            // Шаг 3: Включение Notifications на 0x0003
            gatt.setCharacteristicNotification(gen2Rx, true)
            val descriptor = gen2Rx.getDescriptor(MiWearBleManager.CLIENT_CONFIG_DESCRIPTOR)
            // Without a client config descriptor, only the local notification flag is set and no
            // descriptor write is made.
            if (descriptor != null) {
                // API 33+ takes the value as an argument. Older versions read it from
                // descriptor.value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(descriptor)
                }
                // The result of the descriptor write is not checked. A timeout here does not stop
                // the connection.
                withTimeoutOrNull(2000) { cccdDeferred.await() }
            }

            delay(300)

            // Авторизация
            val authed = manager.authenticateGen2(authKeyHex)
            if (authed) {
                // The connected flag and device are published only after authentication, so a
                // failed attempt never exposes a half-set-up device.
                manager.isGen2Connected = true
                manager._connectedDevice.value = bleDevice
                AppLogger.i("MiWearBleManager", "Gen 2: Часы " + bleDevice.name + " успешно подключены и авторизованы!")
                return true
            } else {
                AppLogger.w("MiWearBleManager", "Gen 2: Авторизация часов не удалась")
                manager.disconnect()
                return false
            }
        } catch (e: Exception) {
            AppLogger.e("MiWearBleManager", "Gen 2 connection failed: " + e.message, e)
            manager.disconnect()
            return false
        }
    }
}
