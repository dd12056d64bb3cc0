package online.dm27.epeius.data.resutils

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchfacePackageTest {

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, data) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(data)
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** A resource.bin with the 5A A5 34 12 header and [name] at offset 40. */
    private fun headerBin(name: String) = ByteArray(64).also {
        byteArrayOf(0x5A, 0xA5.toByte(), 0x34, 0x12).copyInto(it)
        name.toByteArray().copyInto(it, 40)
    }

    @Test
    fun binIdFromHeaderNameOrLittleEndianNumber() {
        val meta = WatchfaceParser.parseBytes("face.bin", headerBin("face12345678"))
        assertEquals("face12345678", meta.watchfaceId)
        assertEquals(64L, meta.sizeBytes)
        val numeric = ByteArray(52).also { byteArrayOf(0x15, 0xCD.toByte(), 0x5B, 0x07).copyInto(it) }
        assertEquals("123456789", WatchfaceParser.parseBytes("n.bin", numeric).watchfaceId)
        // A name with a character outside [A-Za-z0-9_], or a file under 52 bytes, gets the time-based id.
        for (bytes in listOf(headerBin("bad-id"), ByteArray(10))) {
            assertTrue(WatchfaceParser.parseBytes("x.bin", bytes).watchfaceId.matches(Regex("ep\\d{10}")))
        }
    }

    @Test
    fun mwzTakesXmlIdElseResourceBinId() {
        val withXml = zip("sub/Description.xml" to "<watchface id=\"abc123\"/>".toByteArray(), "resource.bin" to headerBin("binname"))
        assertEquals("abc123", WatchfaceParser.parseBytes("a.mwz", withXml).watchfaceId)
        val noXmlId = zip("description.xml" to "<watchface><title>T</title></watchface>".toByteArray(), "resource.bin" to headerBin("binname"))
        assertEquals("binname", WatchfaceParser.parseBytes("b.mwz", noXmlId).watchfaceId)
        // With neither, the zip's own signature is no id: the time-based one is taken.
        val neither = zip("description.xml" to "<watchface/>".toByteArray())
        assertTrue(WatchfaceParser.parseBytes("c.mwz", neither).watchfaceId.matches(Regex("ep\\d{10}")))
    }

    @Test
    fun inspectorReadsMetadataEntriesAndResourceBin() {
        val bin = headerBin("fromBin")
        val xml = "<watchface><id>abc123</id><title>Часы</title><author>Автор</author></watchface>"
        val pkg = WatchfaceInspector.inspectBytes("p.mwz", zip("resource.bin" to bin, "description.xml" to xml.toByteArray()))
        assertEquals("abc123", pkg.watchfaceId)
        assertEquals("Часы", pkg.xmlTitle)
        assertEquals("Автор", pkg.xmlAuthor)
        assertTrue(pkg.isMwz && pkg.hasResourceBin)
        assertArrayEquals(bin, pkg.resourceBinBytes)
        assertEquals(listOf("description.xml", "resource.bin"), pkg.entries.map { it.name })

        val noId = WatchfaceInspector.inspectBytes("q.mwz", zip("resource.bin" to bin))
        assertEquals("fromBin", noId.watchfaceId)
    }
}
