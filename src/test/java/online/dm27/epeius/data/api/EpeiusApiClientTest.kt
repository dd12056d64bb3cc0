/*
 * Drives EpeiusApiClient against a local stub server. Each test sets the epeius.base_url property
 * to the stub server's address. Side effects of the calls are then read back through an AppStorage
 * on the same application: developer mode, the stored key and the downloaded faces. JUnit builds a
 * new instance for each test, so each test gets a freshly started server, and @After stops it.
 */
package online.dm27.epeius.data.api

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import online.dm27.epeius.data.storage.AppStorage
import online.dm27.epeius.stubs.EpeiusStubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpeiusApiClientTest {
    /**
     * A developer key that the stub server accepts.
     */
    private val devKey = "epk-alice-7d1e52"
    private val server = EpeiusStubServer().start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val storage = AppStorage(context)
    /**
     * Built before pointAppAtStub sets the base URL property.
     */
    private val client = EpeiusApiClient(context, storage)

    @Before
    fun pointAppAtStub() {
        System.setProperty("epeius.base_url", server.baseUrl)
    }

    @After
    fun stopStub() {
        // Clearing the property keeps the stub address from leaking into other tests in the same
        // JVM.
        server.stop()
        System.clearProperty("epeius.base_url")
    }

    @Test
    fun handshakeBringsCategoriesAndDeveloperStatus() = runBlocking {
        // With a stored developer key, the handshake also returns the developer name and turns on
        // developer mode in storage. It stores the community address the server sends as well.
        storage.setDevApiKey(devKey)
        val data = client.handshake().getOrThrow()
        assertFalse(data.is_banned)
        assertEquals(listOf("Цифровые", "Аналоговые", "Минимализм"), data.categories.map { it.name })
        assertEquals(3, data.total_faces)
        assertEquals("alice_dev", data.developer_name)
        assertTrue(storage.isDeveloperMode())
        assertEquals("https://community.example/stub-server", storage.getCommunityUrl())
    }

    @Test
    fun bannedDeviceGetsBanInfo() = runBlocking {
        // Writes the device id straight into the preferences file AppStorage uses; the stub server
        // treats this id as banned under ban 17. commit() is synchronous, so the value is in place
        // before the handshake.
        context.getSharedPreferences("epeius_storage", Context.MODE_PRIVATE).edit()
            .putString("device_uuid", "0badbad0-0000-4000-8000-000000000017").commit()
        val data = client.handshake().getOrThrow()
        assertTrue(data.is_banned)
        assertEquals(17L, data.ban_info?.ban_id)
        assertEquals("PERMANENT", data.ban_info?.banned_until)
    }

    @Test
    fun topCatalogAndSearchFollowTheModel() = runBlocking {
        // The model filters the lists: rw5 gets two faces and band9 one. A query plus a model must
        // match both, so "classic" for band9 is empty; no filter at all returns all 3.
        assertEquals(listOf("Orange Digital", "Classic Analog"), client.getTopWatchfaces(model = "rw5").getOrThrow().map { it.title })
        assertEquals(listOf("Band Minimal"), client.getTopWatchfaces(model = "band9").getOrThrow().map { it.title })
        assertEquals(listOf("Classic Analog"), client.getCatalog(query = "classic analog", model = "rw5").getOrThrow().map { it.title })
        assertEquals(emptyList<String>(), client.getCatalog(query = "classic", model = "band9").getOrThrow().map { it.title })
        assertEquals(listOf("Band Minimal"), client.getCatalog(category = "minimal").getOrThrow().map { it.title })
        assertEquals(3, client.getCatalog().getOrThrow().size)
    }

    @Test
    fun downloadDecryptsTheFaceAndCountsIt() = runBlocking {
        // single() requires exactly one match for the query.
        val item = client.getCatalog(query = "Classic").getOrThrow().single()
        val meta = client.downloadAndDecryptWatchface(item).getOrThrow()
        assertEquals("Classic Analog.mwz", meta.fileName)
        assertEquals("classic00001", meta.watchfaceId)
        assertArrayEquals(File("stubs/server-data/faces/classic_analog.mwz").readBytes(), meta.fileBytes)
        // Each download raises the server's download count by one and records the face id in
        // storage.
        assertEquals(item.downloads_count + 1, client.getCatalog(query = "Classic").getOrThrow().single().downloads_count)
        assertEquals(listOf(item.id), storage.getDownloadedFaces().map { it.id })
    }

    @Test
    fun devKeyVerifyAcceptsKnownKeyOnly() = runBlocking {
        // An unknown key fails with the server's message and leaves developer mode off; a known
        // key is verified and stored.
        val bad = client.verifyDevApiKey("epk-nobody")
        assertEquals("Неверный ключ разработчика", bad.exceptionOrNull()?.message)
        assertFalse(storage.isDeveloperMode())
        val status = client.verifyDevApiKey(devKey).getOrThrow()
        assertTrue(status.isDeveloper && status.canPublish && !status.canBan)
        assertEquals("alice_dev", status.username)
        assertEquals(devKey, storage.getDevApiKey())
    }

    @Test
    fun uploadQueuesFaceForPendingInstallAndDownload() = runBlocking {
        // Includes 0, CR, LF and 0xFF, so any text or line-ending conversion on the way would
        // break the byte-for-byte comparison below.
        val bytes = byteArrayOf(0x5A, 0xA5.toByte(), 0x34, 0x12, 0, 13, 10, -1)
        val id = client.uploadWatchfaceToOpenApi(devKey, "mine.bin", bytes, "Мой циферблат", "rw5", isTest = false, autoInstall = true).getOrThrow()
        // autoInstall = true queues the upload. The first check returns it and the second returns
        // null, so a queued face is handed out once.
        val pending = client.checkPendingInstall(devKey).getOrThrow()!!
        assertEquals(id, pending.id)
        assertEquals("Мой циферблат", pending.title)
        assertNull(client.checkPendingInstall(devKey).getOrThrow())
        assertArrayEquals(bytes, client.downloadAndDecryptWatchface(pending).getOrThrow().fileBytes)
        assertTrue(client.uploadWatchfaceToOpenApi("epk-nobody", "x.bin", bytes, "x", "rw5", false, false).isFailure)
    }

    @Test
    fun versionCheckAndApkDownload() = runBlocking {
        val info = client.checkAppVersion().getOrThrow()
        assertEquals(2, info.version_code)
        val progress = mutableListOf<Float>()
        // The progress callback's values are collected; the last must be 1f, and the file length
        // must equal the advertised apk_size.
        val apk = client.downloadApk(info.apk_url, File(context.cacheDir, "updates/e.apk")) { progress += it }.getOrThrow()
        assertEquals(info.apk_size, apk.length())
        assertArrayEquals(File("stubs/server-data/epeius.apk").readBytes(), apk.readBytes())
        assertEquals(1f, progress.last())
    }
}
