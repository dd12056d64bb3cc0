package online.dm27.epeius.data.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.PairedDevice

private class StartScanCallback(
    private val knownDevices: List<PairedDevice>,
    private val manager: MiWearBleManager
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device ?: return
        val macAddress = device.address ?: return
        val scanRecord = result.scanRecord
        // runCatching absorbs the SecurityException device.name can throw without Bluetooth
        // connect permission.
        val scanName = scanRecord?.deviceName ?: runCatching { device.name }.getOrNull()
        val paired = knownDevices.find { it.mac.equals(macAddress, ignoreCase = true) }
        // Unnamed devices are shown only when they are already known
        if (scanName.isNullOrBlank() && paired == null) return
        val name = scanName ?: paired?.name ?: "Xiaomi Watch"
        val rssi = result.rssi
        val currentList = manager._discoveredDevices.value.toMutableList()
        // MAC matched case-insensitively, so repeat advertisements replace the entry rather than
        // duplicating it.
        val existingIndex = currentList.indexOfFirst { it.mac.equals(macAddress, ignoreCase = true) }
        val bleDevice = BleWatchDevice(device, name, macAddress, rssi, paired)
        if (existingIndex >= 0) currentList[existingIndex] = bleDevice else currentList.add(bleDevice)
        // Paired devices get key 1000, above any RSSI; unpaired sort strongest first, e.g. -40
        // before -70.
        manager._discoveredDevices.value = currentList.sortedByDescending { if (it.pairedDevice != null) 1000 else it.rssi }
    }

    override fun onScanFailed(errorCode: Int) {
        AppLogger.w("MiWearBleManager", "BLE scan failed with code: $errorCode")
        // A failed scan delivers no more results.
        manager._isScanning.value = false
    }
}
