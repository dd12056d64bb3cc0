package online.dm27.epeius.ui.main

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.resutils.WatchfaceParser

private suspend fun MainScreenViewModel.installFromFileOrUri(
    dataUri: Uri?,
    filePath: String?,
    mode: WatchfaceInstallMode
) {
    try {
        // A URI takes precedence, and the file path is read only when dataUri is null. A URI parse
        // failure is thrown and reported below.
        val meta = dataUri?.let { WatchfaceParser.parseUri(getApplication(), it).getOrThrow() }
            ?: filePath?.let {
                val f = File(it); WatchfaceParser.parseBytes(f.name, f.readBytes())
            }
        // With neither source given, nothing is selected and no install starts.
        if (meta != null) {
            _selectedWatchface.value = meta
            withContext(Dispatchers.Main) {
                startInstallWatchface(mode)
            }
        }
    } catch (e: Throwable) {
        showError("Ошибка выбора файла: ${e.message}")
    }
}
