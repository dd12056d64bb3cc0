/*
 * Immutable record holding one inspected package's metadata, optional resource bytes and preview,
 * zip entry list and full raw bytes.
 */
package online.dm27.epeius.data.resutils

import android.graphics.Bitmap

/**
 * Generated equals and hashCode compare the ByteArray fields by reference, so two instances with
 * identical byte contents are unequal.
 */
data class InspectedWatchfacePackage(
    val fileName: String,
    val isMwz: Boolean,
    val sizeBytes: Long,
    val watchfaceId: String,
    val xmlTitle: String,
    val xmlAuthor: String,
    val hasResourceBin: Boolean,
    val resourceBinBytes: ByteArray?,
    val previewBitmap: Bitmap?,
    val entries: List<ZipEntryInfo>,
    val rawBytes: ByteArray,
)
