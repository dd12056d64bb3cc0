package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

import kotlinx.coroutines.CompletableDeferred

import online.dm27.epeius.data.logging.AppLogger

/**
 * Bridges Android GATT callbacks to the manager's deferreds. Each deferred takes only its first
 * result; later callbacks only log or update manager state.
 */
internal class MiWearBleManagerGattCallback(
    private val gattConnectedDeferred: CompletableDeferred<Boolean>,
    private val manager: MiWearBleManager,
    private val mtuDeferred: CompletableDeferred<Int>,
    private val servicesDiscoveredDeferred: CompletableDeferred<Boolean>,
    private val cccdDeferred: CompletableDeferred<Boolean>
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        AppLogger.i("MiWearBleManager", "Gen 2 GATT state: status=$status, newState=$newState")
        // Any non-success status counts as a lost connection, whatever newState says.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AppLogger.w("MiWearBleManager", "Gen 2 GATT connection status error: $status")
            if (!gattConnectedDeferred.isCompleted) gattConnectedDeferred.complete(false)
            manager.isGen2Connected = false
            manager._connectedDevice.value = null
            return
        }

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // GATT connected — store reference and signal the waiting connection flow.
                // isGen2Connected is not set here.
                manager.activeGatt = gatt
                if (!gattConnectedDeferred.isCompleted) gattConnectedDeferred.complete(true)
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                AppLogger.w("MiWearBleManager", "Gen 2 GATT disconnected")
                manager.isGen2Connected = false
                manager._connectedDevice.value = null
                // Reports false only when the disconnect arrives before any connect was signalled.
                if (!gattConnectedDeferred.isCompleted) gattConnectedDeferred.complete(false)
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        AppLogger.i("MiWearBleManager", "Gen 2 MTU changed: mtu=$mtu, status=$status")
        // A failed MTU request falls back to 247, so waiters always receive a usable size.
        manager.negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 247
        if (!mtuDeferred.isCompleted) mtuDeferred.complete(manager.negotiatedMtu)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        AppLogger.i(
            "MiWearBleManager",
            "Gen 2 onServicesDiscovered: status=$status, total=${gatt.services.size}"
        )
        if (!servicesDiscoveredDeferred.isCompleted) {
            servicesDiscoveredDeferred.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        AppLogger.i(
            "MiWearBleManager",
            "Gen 2 onDescriptorWrite: ${descriptor.uuid}, status=$status"
        )
        // Any descriptor write completes this, not only the CCCD write; the first write's status
        // wins.
        if (!cccdDeferred.isCompleted) {
            cccdDeferred.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    // Android 13+ safe callback
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        manager.handleIncomingGattBytes(characteristic, value)
    }

    // Android 12-
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // A null cached value is dropped without notifying the manager.
        val value = characteristic.value ?: return
        manager.handleIncomingGattBytes(characteristic, value)
    }
}
