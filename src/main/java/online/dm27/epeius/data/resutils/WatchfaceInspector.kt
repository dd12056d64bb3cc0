/*
 * Reads a watch face package, from a content URI or from raw bytes, and summarizes it. ZIP input
 * (detected by a leading "PK") is walked entry by entry to collect an entry list, the resource.bin
 * bytes, metadata from XML files and the best-scoring preview image. inspectUri loads the URI,
 * resolves a display name and passes both to inspectBytes, wrapping any exception in a failed
 * Result. When the XML gives no usable id, inspectBytes falls back to WatchfaceParser, using
 * resource.bin or else the whole input.
 */
package online.dm27.epeius.data.resutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object WatchfaceInspector {

    /**
     * Fields taken from one XML document; an empty string means the value was not found.
     */
    private data class XmlMeta(val id: String, val title: String, val author: String)

    /**
     * The name lookup and the full read into memory both run on Dispatchers.IO. A null stream from
     * the resolver returns a failure early instead of throwing.
     */
    suspend fun inspectUri(context: Context, uri: Uri): Result<InspectedWatchfacePackage> = withContext(Dispatchers.IO) {
        try {
            val fileName = resolveFileName(context, uri)
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(RuntimeException("Не удалось прочитать файл"))

            Result.success(inspectBytes(fileName, bytes))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun inspectBytes(fileName: String, bytes: ByteArray): InspectedWatchfacePackage {
        // Only the first two bytes are compared with "PK". The size check just rejects very short
        // inputs, so a three-byte "PKx" counts as non-ZIP.
        val isZip = bytes.size >= 4 && bytes[0] == 'P'.toByte() && bytes[1] == 'K'.toByte()
        var resourceBin: ByteArray? = null
        var extractedId = ""
        var title = ""
        var author = ""
        var bestPreview: Bitmap? = null
        var bestPreviewScore = -1
        val entries = mutableListOf<ZipEntryInfo>()

        if (isZip) {
            // A broken archive keeps whatever was collected before the failure
            try {
                ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // On a ZipInputStream, readBytes reads only the current entry, so the
                            // recorded size is that entry's uncompressed length.
                            val entryBytes = zis.readBytes()
                            val entryName = entry.name
                            entries.add(ZipEntryInfo(name = entryName, sizeBytes = entryBytes.size.toLong()))

                            val lowerName = entryName.lowercase()
                            val baseName = lowerName.substringAfterLast('/')
                            when {
                                // If several folders hold a resource.bin, the last one in archive
                                // order wins.
                                baseName == "resource.bin" -> resourceBin = entryBytes
                                baseName == "description.xml" || baseName == "manifest.xml" || baseName == "watchface.xml" -> {
                                    val parsed = parseXmlMetadata(entryBytes.toString(Charsets.UTF_8))
                                    // Across several XML files, each field keeps the first
                                    // non-empty value in archive order.
                                    if (extractedId.isEmpty() && parsed.id.isNotEmpty()) extractedId = parsed.id
                                    if (title.isEmpty() && parsed.title.isNotEmpty()) title = parsed.title
                                    if (author.isEmpty() && parsed.author.isNotEmpty()) author = parsed.author
                                }
                                baseName.endsWith(".png") || baseName.endsWith(".jpg") || baseName.endsWith(".jpeg") || baseName.endsWith(".webp") -> {
                                    // Example: "res/preview_big.png" scores 100, "img/thumb.jpg"
                                    // scores 90, "cover.webp" scores 80, and "previews/bg.png"
                                    // scores 80 because the full path contains "preview". Any
                                    // other image scores 10 and is never decoded.
                                    val score = when {
                                        baseName.startsWith("preview") -> 100
                                        baseName.startsWith("thumbnail") || baseName.startsWith("thumb") -> 90
                                        baseName.startsWith("cover") || lowerName.contains("preview") -> 80
                                        else -> 10
                                    }
                                    // Because the test is strictly greater, a tie keeps the
                                    // earlier image. An image that fails to decode leaves the
                                    // score unchanged, so a later image with a lower score can
                                    // still win.
                                    if (score > bestPreviewScore && score >= 80) {
                                        val bmp = BitmapFactory.decodeByteArray(entryBytes, 0, entryBytes.size)
                                        if (bmp != null) {
                                            bestPreviewScore = score
                                            bestPreview = bmp
                                        }
                                    }
                                }
                            }
                        }
                        entry = zis.nextEntry
                    }
                }
            } catch (_: Exception) {}
        }

        // An id of twelve zeros is treated as missing. For non-ZIP input, the whole buffer goes to
        // the parser.
        if (extractedId.isEmpty() || extractedId == "000000000000") {
            extractedId = WatchfaceParser.parseBytes(fileName, resourceBin ?: bytes).watchfaceId
        }

        // Entries are sorted by name, not kept in archive order. hasResourceBin is false for an
        // empty resource.bin, even though its bytes are still returned.
        return InspectedWatchfacePackage(
            fileName = fileName,
            isMwz = isZip,
            sizeBytes = bytes.size.toLong(),
            watchfaceId = extractedId,
            xmlTitle = title,
            xmlAuthor = author,
            hasResourceBin = resourceBin != null && resourceBin!!.isNotEmpty(),
            resourceBinBytes = resourceBin,
            previewBitmap = bestPreview,
            entries = entries.sortedBy { it.name },
            rawBytes = bytes
        )
    }

    private fun parseXmlMetadata(xml: String): XmlMeta {
        var id = ""
        var title = ""
        var author = ""
        // A malformed document ends parsing at the error, and values found before it are still
        // returned.
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))
            var eventType = parser.eventType
            var currentTag = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // currentTag is not cleared at end tags, so text after a closing tag is
                        // matched against the most recent start tag. Whitespace-only text fails
                        // the isNotEmpty check after the trim.
                        currentTag = parser.name.lowercase()
                        // Check attributes
                        for (i in 0 until parser.attributeCount) {
                            val attrName = parser.getAttributeName(i).lowercase()
                            val attrVal = parser.getAttributeValue(i).trim()
                            // Matching is by document order. An element's attributes are read at
                            // its start tag, before its text, so an id attribute beats that
                            // element's id text.
                            if (attrVal.isNotEmpty() && attrVal != "000000000000") {
                                when (attrName) {
                                    "watchface_id", "id", "_id" -> if (id.isEmpty()) id = attrVal
                                    "name", "title" -> if (title.isEmpty()) title = attrVal
                                    "author" -> if (author.isEmpty()) author = attrVal
                                }
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        val text = parser.text?.trim() ?: ""
                        if (text.isNotEmpty() && text != "000000000000") {
                            // "pkgname" counts as an id only as element text, never as an
                            // attribute.
                            when (currentTag) {
                                "watchface_id", "id", "_id", "pkgname" -> if (id.isEmpty()) id = text
                                "name", "title" -> if (title.isEmpty()) title = text
                                "author" -> if (author.isEmpty()) author = text
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (_: Exception) { /* ignore */ }
        return XmlMeta(id, title, author)
    }

    private fun resolveFileName(context: Context, uri: Uri): String {
        // This default is kept when the provider has no display-name column, returns no row or a
        // null name, or the query throws.
        var name = "watchface.mwz"
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) {
                    cursor.getString(nameIndex)?.let { name = it }
                }
            }
        } catch (_: Exception) {}
        return name
    }
}
