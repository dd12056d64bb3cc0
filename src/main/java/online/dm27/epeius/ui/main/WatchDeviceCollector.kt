package online.dm27.epeius.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.SupportedWatches

/**
 * A null device means the watch disconnected.
 */
internal class WatchDeviceCollector(private val viewModel: MainScreenViewModel) : FlowCollector<BleWatchDevice?> {
    override suspend fun emit(dev: BleWatchDevice?) {
        if (dev != null) {
            // Пробуем найти по моделям (по имени и модели)
            val matched = SupportedWatches.findMatching(dev.name, dev.pairedDevice?.model)
            if (matched != null) {
                // Storage and the log are touched only when the model changes; a repeat emission
                // for the same watch still refreshes below.
                if (viewModel._selectedWatchModel.value.id != matched.id) {
                    AppLogger.i("ViewModel", "Подключены часы ${matched.name}. Каталог автоматически зафиксирован на этой модели.")
                    viewModel._selectedWatchModel.value = matched
                    viewModel.storage.selectedWatchModel = matched.id
                }
                viewModel.updateEffectiveUserWatch()
                viewModel.refreshServerData()
            }
            
            // Запрашиваем список установленных циферблатов на часах после небольшой задержки
            viewModel.viewModelScope.launch {
                // Installed faces are requested after a 600 ms pause, for every connected watch,
                // matched or not.
                delay(600)
                viewModel.refreshWatchInstalledFaces()
            }
        } else {
            // Часы отключены - пересчитываем эффективные часы
            viewModel.updateEffectiveUserWatch()
        }
    }
}
