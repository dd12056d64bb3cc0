package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothDevice

import online.dm27.epeius.data.logging.AppLogger

/**
 * True means createBond started bonding, not that it finished.
 */
private fun rebondDevice(device: BluetoothDevice): Boolean {
    return try {
        AppLogger.i("MiWearBleManager", "Rebonding device ${device.address} via createBond...")
        // createBond is invoked reflectively; a non-Boolean result counts as false.
        val method = device.javaClass.getMethod("createBond")
        val result = method.invoke(device) as? Boolean ?: false
        AppLogger.i("MiWearBleManager", "createBond() result: $result")
        result
    } catch (e: Exception) {
        AppLogger.w("MiWearBleManager", "createBond failed: ${e.message}")
        false
    }
}
