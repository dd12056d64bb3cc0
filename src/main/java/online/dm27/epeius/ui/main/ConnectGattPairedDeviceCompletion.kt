package online.dm27.epeius.ui.main

import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.PairedDevice

internal class ConnectGattPairedDeviceCompletion(
    private val success: Boolean,
    private val viewModel: MainScreenViewModel,
    private val bleWatch: BleWatchDevice,
    private val dev: PairedDevice,
    private val onResult: (Boolean) -> Unit,
) {
    operator fun invoke() {
        if (success) {
            // The MAC comes from the BLE record, while name and model come from the paired record.
            viewModel.storage.activeDeviceMac = bleWatch.mac
            viewModel.autoDetectAndSelectModel(dev.name, dev.model)
        } else {
            viewModel.showError("BLE GATT подключение не удалось к ${dev.name}.")
        }
        // Runs on success and failure alike, after storage or the error.
        onResult(success)
    }
}
