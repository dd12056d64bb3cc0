/*
 * Bundles a Bluetooth device with its name, address, signal strength and optional pairing record.
 */
package online.dm27.epeius.data.model

import android.bluetooth.BluetoothDevice

data class BleWatchDevice(val device: BluetoothDevice, val name: String, val mac: String, val rssi: Int, val pairedDevice: PairedDevice? = null)
