package online.dm27.epeius.ui.main

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

internal class ExportInspectedResourceBin(
    private val context: Context,
    private val targetUri: Uri,
    private val bin: ByteArray,
    private val onResult: (String) -> Unit,
) {
    /**
     * Only the callbacks switch to Main; the write runs on the caller's dispatcher.
     */
    suspend operator fun invoke() {
        try {
            context.contentResolver.openOutputStream(targetUri)?.use { output ->
                output.write(bin)
                output.flush()
            }
            withContext(Dispatchers.Main) {
                // Integer division, so 1500 bytes shows as 1 KB and anything under 1024 shows as
                // 0.
                onResult("Экспортировано (${bin.size / 1024} КБ)")
            }
        } catch (e: Exception) {
            // Any exception from opening or writing reports its message on Main.
            withContext(Dispatchers.Main) { onResult("Ошибка экспорта: ${e.message}") }
        }
    }
}
