package online.dm27.epeius.ui.main

import online.dm27.epeius.data.model.BleWatchDevice

internal class ConnectDeviceCompletion(
    private val success: Boolean,
    private val viewModel: MainScreenViewModel,
    private val bleDevice: BleWatchDevice,
    private val onResult: (Boolean) -> Unit,
) {
    operator fun invoke() {
        if (success) {
            viewModel.storage.activeDeviceMac = bleDevice.mac
            // The paired-device name wins; the advertised BLE name is only a fallback.
            val name = bleDevice.pairedDevice?.name ?: bleDevice.name
            val model = bleDevice.pairedDevice?.model
            viewModel.autoDetectAndSelectModel(name, model)
        } else {
            viewModel.showError("Не удалось подключиться к ${bleDevice.name} (${bleDevice.mac}). Закройте Mi Fitness.")
        }
        // Runs in both branches, after the MAC is stored or the error shown.
        onResult(success)
    }
}
