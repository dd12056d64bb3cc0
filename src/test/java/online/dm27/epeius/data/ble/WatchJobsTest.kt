package online.dm27.epeius.data.ble

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import online.dm27.epeius.data.model.BleWatchDevice
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.stubs.StandInWatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watch jobs through MiWearBleManager, against the stand-in watch in stubs/. */
@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager by lazy { MiWearBleManager(context) }
    private var watch: StandInWatch? = null

    @After
    fun tearDown() {
        manager.disconnect()
        watch?.close()
    }

    /** Runs main-looper work until [value] gives a result. */
    private fun <T : Any> awaitMain(timeoutMs: Long = 30_000, value: () -> T?): T {
        // Idles before each check, so the work the value depends on can run first. A null value
        // means not ready yet. Past the deadline, check() throws IllegalStateException.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runBlocking holds only the worker thread, so the test thread stays free to pump the
        // looper work the call waits on. runCatching carries any exception back, so getOrThrow
        // rethrows it in the test.
        thread { result = runCatching { runBlocking { block() } } }
        return awaitMain { result }.getOrThrow()
    }

    private fun paired(name: String, mac: String, key: String = StandInWatch.AUTH_KEY_HEX) =
        PairedDevice(name, StandInWatch.MODEL, mac, key)

    private fun connect(
        name: String = StandInWatch.NAME,
        mac: String = StandInWatch.MAC,
        key: String = StandInWatch.AUTH_KEY_HEX,
        forceGatt: Boolean = false,
    ): Boolean {
        // Kept in the watch field before connecting, so tearDown closes it even when the
        // connection fails.
        val w = StandInWatch(context, name, mac).also { watch = it }
        var result: Boolean? = null
        // The paired entry carries the key under test, which is how
        // wrongAuthKeyFailsAndTellsTheCaller feeds in a bad key.
        manager.connectDevice(BleWatchDevice(w.device, name, mac, 0, paired(name, mac, key)), forceGatt) { result = it }
        return awaitMain { result }
    }

    /**
     * The session matches only if the keys line up crosswise: the app's encrypt key is the watch's
     * decrypt key, and the reverse.
     */
    private fun assertSameSession() {
        val app = manager.getSessionKeys()!!
        val own = watch!!.sessionKeys!!
        assertArrayEquals(app.encKey, own.decKey)
        assertArrayEquals(app.decKey, own.encKey)
    }

    /**
     * A repeatable, non-constant pattern: byte i is (i*31+7) truncated to a byte, so byte 0 is 7
     * and byte 1 is 38.
     */
    private fun bin(size: Int) = ByteArray(size) { (it * 31 + 7).toByte() }

    /**
     * A minimal face archive, built in memory: a description.xml naming a package, and a 2500-byte
     * resource.bin.
     */
    private fun mwz(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("description.xml"))
            zip.write("<watchface><pkgName>old</pkgName></watchface>".toByteArray())
            zip.putNextEntry(ZipEntry("resource.bin"))
            zip.write(bin(2500))
        }
    }.toByteArray()

    /**
     * The empty trailing lambda fills installWatchface's callback; the tests check only the
     * returned Result.
     */
    private fun install(bytes: ByteArray, id: String, mode: WatchfaceInstallMode) =
        call { manager.installWatchface(bytes, id, StandInWatch.AUTH_KEY_HEX, mode) {} }

    @Test
    fun scannedWatchConnectsOverSppAndAuthenticates() {
        val w = StandInWatch(context).also { watch = it }
        manager.startScan(listOf(paired(StandInWatch.NAME, StandInWatch.MAC)))
        val found = awaitMain { manager.discoveredDevices.value.firstOrNull { it.mac == w.mac } }
        manager.stopScan()
        assertEquals(StandInWatch.NAME, found.name)

        var result: Boolean? = null
        manager.connectDevice(found) { result = it }
        assertTrue(awaitMain { result })
        assertEquals(StandInWatch.MAC, manager.connectedDevice.value?.mac)
        assertSameSession()
    }

    @Test
    fun sppConnectsAgainAfterADisconnect() {
        assertTrue(connect())
        manager.disconnect()
        // Waits for the watch side to drop its session keys, so the second connect must build a
        // new session.
        awaitMain { true.takeIf { watch!!.sessionKeys == null } }
        var result: Boolean? = null
        manager.connectDevice(BleWatchDevice(watch!!.device, StandInWatch.NAME, StandInWatch.MAC, 0, paired(StandInWatch.NAME, StandInWatch.MAC))) { result = it }
        assertTrue(awaitMain { result })
        assertSameSession()
    }

    @Test
    fun wrongAuthKeyFailsAndTellsTheCaller() {
        // A key other than StandInWatch.AUTH_KEY_HEX must fail, and neither side may keep session
        // keys afterwards.
        assertFalse(connect(key = "00112233445566778899aabbccddeeff"))
        assertNull(manager.connectedDevice.value)
        assertNull(manager.getSessionKeys())
        assertNull(watch!!.sessionKeys)
    }

    @Test
    fun forcedGattConnectsAuthenticatesAndCarriesRequests() {
        assertTrue(connect(forceGatt = true))
        assertSameSession()
        assertEquals(listOf("classic01", "sport02", "minimal03"), call { manager.getInstalledWatchfaces() }.map { it.id })
    }

    @Test
    fun listsAppliesAndDeletesFaces() {
        assertTrue(connect())
        val faces = call { manager.getInstalledWatchfaces() }
        assertEquals(listOf("classic01", "sport02", "minimal03"), faces.map { it.id })
        assertEquals(listOf(true, false, false), faces.map { it.isCurrent })
        assertEquals(listOf(false, true, true), faces.map { it.canRemove })

        assertTrue(call { manager.setCurrentWatchface("minimal03") })
        assertEquals("minimal03", watch!!.currentFace)
        assertTrue(call { manager.deleteWatchfaceFromWatch("sport02") })
        awaitMain { watch!!.faces.none { it.id == "sport02" }.takeIf { it } }
        assertEquals(listOf("classic01", "minimal03"), call { manager.getInstalledWatchfaces() }.map { it.id })
    }

    @Test
    fun installsResourceBinAndMwzThenListsThem() {
        assertTrue(connect())
        assertTrue(install(bin(3000), "binface01", WatchfaceInstallMode.RESOURCE_BIN).isSuccess)
        assertTrue(install(mwz(), "mwzface02", WatchfaceInstallMode.MWZ).isSuccess)

        val faces = call { manager.getInstalledWatchfaces() }
        assertTrue(faces.map { it.id }.containsAll(listOf("binface01", "mwzface02")))
        // Only the face installed last, mwzface02, is expected to be current.
        assertEquals("mwzface02", faces.single { it.isCurrent }.id)
    }

    @Test
    fun readsBatteryAndStorage() {
        assertTrue(connect())
        call { manager.refreshWatchStatus() }
        val battery = manager.watchBattery.value!!
        assertEquals(76, battery.percent)
        assertFalse(battery.isCharging)
        val storage = manager.watchStorage.value!!
        assertEquals(watch!!.storageTotal, storage.totalBytes)
        assertEquals(watch!!.storageUsed, storage.usedBytes)
    }

    @Test
    fun sppV1WatchAuthenticatesAndAnswersEncrypted() {
        assertTrue(connect(StandInWatch.V1_NAME, StandInWatch.V1_MAC))
        assertSameSession()
        assertEquals(3, call { manager.getInstalledWatchfaces() }.size)
    }

    @Test
    fun gen2WatchConnectsAndInstalls() {
        assertTrue(connect(StandInWatch.GEN2_NAME, StandInWatch.GEN2_MAC))
        // AUTO leaves the choice of install path to the manager; here it gets plain resource bytes
        // on the gen2 variant.
        assertTrue(install(bin(3000), "gen2face", WatchfaceInstallMode.AUTO).isSuccess)
        assertTrue(watch!!.faces.any { it.id == "gen2face" && it.size == 3000L })
        // The face becomes current some time after install returns, hence the wait.
        awaitMain { (watch!!.currentFace == "gen2face").takeIf { it } }
    }
}
