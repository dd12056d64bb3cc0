/*
 * Reads a watchface file from a content Uri on the IO dispatcher and wraps its name, an id, its
 * size and its raw bytes in a WatchfaceMeta. The id comes from the first source that yields one:
 * an id attribute or tag in an XML descriptor inside a zip archive, then the header of a
 * resource.bin (the archive's inner entry, or the file itself when it isn't a real zip), and last
 * the current Unix time in seconds. Zip and XML errors are swallowed so the search falls through
 * to the next source, while errors reading the Uri become a failed Result.
 */
package online.dm27.epeius.data.resutils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import online.dm27.epeius.data.model.WatchfaceMeta
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WatchfaceParser {

    /**
     * The file name is looked up before the bytes are read. A null stream becomes a failure
     * without throwing, and any exception from the query, the read or parsing is caught into
     * Result.failure.
     */
    suspend fun parseUri(context: Context, uri: Uri): Result<WatchfaceMeta> = withContext(Dispatchers.IO) {
        try {
            val fileName = getFileName(context, uri)
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } 
                ?: return@withContext Result.failure(RuntimeException("Cannot read file stream"))

            Result.success(parseBytes(fileName, bytes))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The returned meta always carries the full input bytes and their size, never the inner
     * resource.bin. At each stage the all-zero id string counts the same as no id.
     */
    fun parseBytes(fileName: String, bytes: ByteArray): WatchfaceMeta {
        val lower = fileName.lowercase()
        var extractedId = ""
        var binBytes = bytes

        // Try standard .face zip archive extraction
        val isZip = lower.endsWith(".face") || lower.endsWith(".mwz") || isZip(bytes)
        // A .face or .mwz name alone triggers zip extraction. If such a file isn't really a zip,
        // extractFromZip finds nothing and the file's own bytes are read as a bin header.
        if (isZip) {
            val zipInfo = extractFromZip(bytes)
            if (zipInfo.id.isNotEmpty()) {
                extractedId = zipInfo.id
            }
            // Without an XML id the numeric id comes from the archive's resource.bin; a real zip
            // without one has no header to read, as its own first bytes are the zip signature
            binBytes = zipInfo.innerBin ?: if (isZip(bytes)) ByteArray(0) else bytes
        }

        // Try ID extraction from the binary header
        if (extractedId.isEmpty() || extractedId == "000000000000") {
            extractedId = extractIdFromBin(binBytes)
        }

        // Fallback to a timestamp-based ID
        if (extractedId.isEmpty() || extractedId == "000000000000") {
             // The timestamp is padded and trimmed to exactly 10 digits. For example,
             // 1700000000123 ms gives 1700000000 s and the id "ep1700000000".
             extractedId = "ep" + (System.currentTimeMillis() / 1000).toString().padStart(10, '0').takeLast(10)
        }

        return WatchfaceMeta(fileName, extractedId, bytes.size.toLong(), bytes)
    }

    /**
     * id is empty when no descriptor yields one, and innerBin is null when the archive has no
     * resource.bin entry.
     */
    private data class ZipParsedInfo(val id: String, val innerBin: ByteArray?)

    private fun isZip(bytes: ByteArray): Boolean {
        if (bytes.size < 4) return false
        /**
         * Tests for the standard zip local-file-header signature "PK\x03\x04".
         */
        return bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() && bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()
    }

    private fun extractFromZip(bytes: ByteArray): ZipParsedInfo {
        var foundId = ""
        var innerBin: ByteArray? = null

        val zis = ZipInputStream(ByteArrayInputStream(bytes))
        try {
            var entry = zis.nextEntry
            while (entry != null) {
                val name = entry.name.lowercase()
                // Descriptor names match case-insensitively at any folder depth.
                if (name == "description.xml" || name.endsWith("/description.xml") ||
                    name == "manifest.xml" || name.endsWith("/manifest.xml") ||
                    name == "watchface.xml" || name.endsWith("/watchface.xml")
                ) {
                    val content = String(zis.readBytes(), Charsets.UTF_8)
                    val id = parseXmlId(content)
                    // The first ID found wins
                    if (id.isNotEmpty() && foundId.isEmpty()) foundId = id
                } 
                else if (name == "resource.bin" || name.endsWith("/resource.bin")) {
                    // With several resource.bin entries, the last one read replaces earlier ones,
                    // unlike the id, where the first wins.
                    innerBin = zis.readBytes()
                }
                entry = zis.nextEntry
            }
        } catch (e: Exception) {
            // Not a valid zip or decompress error
        } finally {
            zis.close()
        }
        // If an exception stopped the loop, whatever was found before it is still returned.
        return ZipParsedInfo(foundId, innerBin)
    }

    /**
     * Returns the first non-empty watchface_id, id or _id attribute on any start tag, even the
     * all-zero value, which parseBytes then rejects. Text is accepted only when the most recent
     * start tag is pkgname, watchface_id, id or _id. Since currentTag isn't cleared at end tags,
     * non-blank text after a closing tag still counts against it.
     */
    private fun parseXmlId(xml: String): String {
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))
            var eventType = parser.eventType
            var currentTag = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name.lowercase()
                        // Check attributes
                        for (i in 0 until parser.attributeCount) {
                            val attrName = parser.getAttributeName(i).lowercase()
                            if (attrName == "watchface_id" || attrName == "id" || attrName == "_id") {
                                val v = parser.getAttributeValue(i)
                                if (v.isNotEmpty()) return v
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        val text = parser.text?.trim() ?: ""
                        if (text.isNotEmpty() && text != "000000000000") {
                            if (currentTag == "pkgname" || currentTag == "watchface_id" || currentTag == "id" || currentTag == "_id") {
                                return text
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // XML parser fail
        }
        return ""
    }

    private fun extractIdFromBin(bytes: ByteArray): String {
        // The package field ends at offset 51, so shorter input has no usable header.
        if (bytes.size < 52) return ""

        // Check 5AA5 1234 magic header
        if (bytes[0] == 0x5A.toByte() && bytes[1] == 0xA5.toByte() && bytes[2] == 0x34.toByte() && bytes[3] == 0x12.toByte()) {
            // Once the magic matches, only the package field is tried, and the integer path below
            // is never reached.
            try {
                // Package name resides at offset 0x28 (40) to 0x33 (51)
                val pkgBytes = bytes.copyOfRange(40, minOf(52, bytes.size))
                val nullIdx = pkgBytes.indexOf(0.toByte())
                // The name runs to the first NUL or fills all 12 bytes, and names under 3 bytes
                // are rejected.
                val len = if (nullIdx >= 0) nullIdx else pkgBytes.size
                if (len >= 3) {
                    val pkgName = String(pkgBytes, 0, len, Charsets.US_ASCII).trim()
                    if (pkgName.isNotEmpty() && pkgName != "000000000000") {
                        // Validate it is an alphanumeric string
                        if (pkgName.all { it.isLetterOrDigit() || it == '_' }) return pkgName
                        return ""
                    }
                }
            } catch (e: Exception) {
            }
            return ""
        }

        // Read a little-endian integer ID from bytes 0-3
        try {
            // Bytes 15 CD 5B 07 assemble to 0x075BCD15, which is 123456789. The range check rules
            // out zero, negative values from a set high bit, and anything over nine digits.
            val idNum = ((bytes[3].toInt() and 0xFF) shl 24) or
                        ((bytes[2].toInt() and 0xFF) shl 16) or
                        ((bytes[1].toInt() and 0xFF) shl 8) or
                        (bytes[0].toInt() and 0xFF)

            // Accept only IDs within range
            if (idNum in 1..999999999) {
                return idNum.toString()
            }
        } catch (e: Exception) {
        }

        return ""
    }

    private fun getFileName(context: Context, uri: Uri): String {
        // This default is kept when the query returns null, has no row or no DISPLAY_NAME column,
        // or gives a null name.
        var name = "watchface.bin"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) name = cursor.getString(idx) ?: name
            }
        }
        return name
    }
}
