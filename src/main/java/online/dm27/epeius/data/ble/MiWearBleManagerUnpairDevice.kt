package online.dm27.epeius.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.delay
import online.dm27.epeius.data.logging.AppLogger

/**
 * Unpairs the device via reflection on removeBond().
 */
@SuppressLint("MissingPermission")
private class UnpairDeviceRemoveBond(private val device: BluetoothDevice) {
	suspend fun run(): Boolean {
		return try {
			if (device.bondState == BluetoothDevice.BOND_NONE) {
				AppLogger.i(TAG, "Device ${device.address} already in BOND_NONE, skipping removeBond")
				return true
			}
			AppLogger.i(TAG, "Unpairing device ${device.address} via removeBond reflection (AstroBox method)...")
			val method = device.javaClass.getMethod("removeBond")
			// A null or non-Boolean return counts as failure.
			val result = (method.invoke(device) as? Boolean) ?: false
			AppLogger.i(TAG, "removeBond() result: $result")

			// Poll until the bond is gone (up to 2.5 s)
			var waited = 0
			// At most 25 polls of 100 ms each. The removeBond() result is returned even if the
			// bond never clears.
			while (device.bondState != BluetoothDevice.BOND_NONE && waited < 2500) {
				delay(100)
				waited += 100
			}
			AppLogger.i(TAG, "Bond state after unpair: ${device.bondState} (BOND_NONE=${BluetoothDevice.BOND_NONE})")
			result
		} catch (e: Exception) {
			AppLogger.w(TAG, "Reflection failed for removeBond: ${e.message}")
			false
		}
	}

	private companion object {
		const val TAG = "MiWearBleManager"
	}
}
