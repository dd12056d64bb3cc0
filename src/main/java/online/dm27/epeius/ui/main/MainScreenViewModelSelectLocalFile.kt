package online.dm27.epeius.ui.main

import java.io.File
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.resutils.WatchfaceParser

// =========================================================================
    // Выбор локального файла
    // =========================================================================

private suspend fun MainScreenViewModel.selectLocalFile(file: File) {
        // The whole file is read into memory before parsing. Any read or parse error is shown and
        // leaves the previous selection unchanged.
        try {
            val data = file.readBytes()
            val meta = WatchfaceParser.parseBytes(file.name, data)
            _selectedWatchface.value = meta
            AppLogger.i("ViewModel", "Selected local watchface: ${file.name}")
        } catch (e: Throwable) {
            showError("Не удалось прочитать файл: ${e.message}")
        }
    }
