/*
 * Drives MainScreenViewModel through the startup sync, catalog filtering, installs, developer-key
 * features, the update flow, theme, errors, device bans and the preview cache, with
 * EpeiusStubServer at epeius.base_url. The install tests add a StandInWatch that is paired through
 * AppStorage. start builds the view model and waits for its sync. Each later step is followed by
 * until or await, which idle the Robolectric main looper against a wall-clock deadline until the
 * view model's state shows the result. Fixture files are read through relative stubs/server-data
 * paths, which resolve against the working directory.
 */
package online.dm27.epeius.ui.main

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.ThemeMode
import online.dm27.epeius.data.storage.AppStorage
import online.dm27.epeius.stubs.EpeiusStubServer
import online.dm27.epeius.stubs.StandInWatch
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
import org.robolectric.Shadows.shadowOf

/** The view model's jobs against the stub server and, where a watch is needed, the stand-in watch. */
@RunWith(RobolectricTestRunner::class)
class MainScreenViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The constructor's default port 0 gives a free port. setUp copies its URL into
     * epeius.base_url.
     */
    private val server = EpeiusStubServer().start()
    /**
     * Only start(withWatch = true) sets this, so tearDown closes a watch only in those tests.
     */
    private var watch: StandInWatch? = null
    /**
     * lateinit, because the ban test assigns it directly instead of through start.
     */
    private lateinit var vm: MainScreenViewModel

    @Before
    fun setUp() {
        System.setProperty("epeius.base_url", server.baseUrl)
    }

    @After
    fun tearDown() {
        // A test can fail before vm is assigned, so cleanup checks first.
        if (::vm.isInitialized) {
            vm.viewModelScope.cancel()
            vm.bleManager.disconnect()
        }
        watch?.close()
        server.stop()
        System.clearProperty("epeius.base_url")
    }

    /** Runs main-looper work, its clock keeping pace with real time, until [value] gives a result. */
    private fun <T : Any> await(timeoutMs: Long = 30_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper is idled before each read, so work posted just before the call runs
            // before the first check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            value()?.let { return it }
            // The deadline is checked after the read, so a value that appears on the last pass is
            // still returned.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * takeIf turns a false condition into null, which await treats as not ready yet.
     */
    private fun until(condition: () -> Boolean) = await { true.takeIf { condition() } }

    /** Starts the view model once its startup sync is done; with [withWatch] a paired Redmi Watch 5 is in reach. */
    private fun start(withWatch: Boolean = false): MainScreenViewModel {
        if (withWatch) {
            val w = StandInWatch(app, name = "Redmi Watch 5").also { watch = it }
            // The model code is looked up from the watch's name. !! fails at once if no
            // SupportedWatches entry matches.
            val model = SupportedWatches.findMatching(w.name, null)!!.modelCode
            // The pairing and the auth key are written to storage before the view model is built.
            AppStorage(app).saveDevices(listOf(PairedDevice(w.name, model, w.mac, StandInWatch.AUTH_KEY_HEX)))
            // Robolectric grants the runtime permission that Bluetooth connections require.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        }
        vm = MainScreenViewModel(app)
        // Startup counts as done once categories are filled and the loading flag is false.
        until { vm.categories.value.isNotEmpty() && !vm.isLoadingServerData.value }
        // With a watch, the test also waits for session keys and for a non-empty list of faces
        // read from the watch.
        if (withWatch) until { vm.bleManager.getSessionKeys() != null && vm.watchInstalledFaces.value.isNotEmpty() }
        return vm
    }

    private fun installedIds() = vm.watchInstalledFaces.value.map { it.id }

    /**
     * Builds an .mwz in memory: a zip whose description.xml carries the given id, plus a fixture
     * resource.bin. That id is what later appears in installedIds.
     */
    private fun mwz(id: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("description.xml"))
            zip.write("<watchface><id>$id</id><title>Пакет</title><author>alice_dev</author></watchface>".toByteArray())
            zip.putNextEntry(ZipEntry("resource.bin"))
            zip.write(File("stubs/server-data/faces/orange_digital.bin").readBytes())
        }
    }.toByteArray()

    @Test
    fun startupSyncFillsCategoriesTopAndCatalog() {
        start()
        assertEquals(listOf("Цифровые", "Аналоговые", "Минимализм"), vm.categories.value.map { it.name })
        // The server sorts the top list by descending downloads_count, which gives this exact
        // order.
        assertEquals(listOf("Orange Digital", "Classic Analog"), vm.topWatchfaces.value.map { it.title })
        // The catalog is compared as a set, because the server orders it by created_at rather than
        // by downloads.
        assertEquals(setOf("Orange Digital", "Classic Analog"), vm.catalogWatchfaces.value.map { it.title }.toSet())
        assertTrue(vm.communityUrl.value.startsWith("https://community.example/"))
    }

    @Test
    fun categoryFilterAndSearchNarrowTheCatalog() {
        start()
        vm.setCategoryFilter("Аналоговые")
        until { vm.catalogWatchfaces.value.map { it.title } == listOf("Classic Analog") }
        // The category is cleared first, so the search alone narrows the list. The server matches
        // "orange" against titles without regard to case.
        vm.setCategoryFilter("")
        vm.searchCatalog("orange")
        until { vm.catalogWatchfaces.value.map { it.title } == listOf("Orange Digital") }
    }

    @Test
    fun installsAServerFaceOntoTheWatch() {
        start(withWatch = true)
        vm.installServerWatchface(vm.topWatchfaces.value.first { it.title == "Orange Digital" })
        // orangedig001 is the face's watchface_id. installedIds reads the ids back from the watch.
        until { "orangedig001" in installedIds() }
        assertTrue(vm.installProgress.value.isSuccess)
        // A successful server install leaves that face in the cache list exactly once.
        assertEquals(listOf("Orange Digital"), vm.cachedServerFaces.value.map { it.title })
    }

    @Test
    fun installsFromAFilePathAndFromAUri() {
        start(withWatch = true)
        // The fixture is copied into filesDir, so a real app-storage path is passed.
        val file = File(app.filesDir, "band.bin").apply { writeBytes(File("stubs/server-data/faces/band_minimal.bin").readBytes()) }
        vm.installFromFileOrUri(file.path, null, app.contentResolver)
        until { "bandmini0001" in installedIds() }
        val mwz = File(app.filesDir, "pkg.mwz").apply { writeBytes(mwz("uripackage01")) }
        // A Uri with a null path and MWZ mode; the installed id comes from the package's
        // description.xml.
        vm.installFromFileOrUri(null, Uri.fromFile(mwz), app.contentResolver, WatchfaceInstallMode.MWZ)
        until { "uripackage01" in installedIds() }
    }

    @Test
    fun inspectsInstallsExportsAndUploadsAPackage() {
        start(withWatch = true)
        // The callback is ignored; the wait below watches devStatus instead.
        vm.activateDeveloperKey("epk-alice-7d1e52") { _, _ -> }
        until { vm.devStatus.value != null }
        val source = File(app.filesDir, "inspect.mwz").apply { writeBytes(mwz("inspected001")) }
        vm.inspectLocalPackage(app, Uri.fromFile(source))
        val pkg = await { vm.inspectedPackage.value }
        assertEquals("inspected001", pkg.watchfaceId)

        vm.installInspectedPackage(pkg)
        until { "inspected001" in installedIds() }

        val target = Uri.parse("content://exports/resource.bin")
        val exported = ByteArrayOutputStream()
        // Robolectric gives this stream to any openOutputStream on target, so the exported bytes
        // are captured here.
        shadowOf(app.contentResolver).registerOutputStream(target, exported)
        var exportResult: String? = null
        vm.exportInspectedResourceBin(app, pkg, target) { exportResult = it }
        assertTrue(await { exportResult }.startsWith("Экспортировано"))
        // The export must match the inspected resource.bin byte for byte.
        assertArrayEquals(pkg.resourceBinBytes, exported.toByteArray())

        var uploaded: Boolean? = null
        // On the server, is_test false puts the upload in the public catalog, and auto_install
        // false queues nothing.
        vm.uploadInspectedToCloud(pkg, "Загруженный", "rw5", isTest = false, autoInstall = false) { ok, _ -> uploaded = ok }
        assertTrue(await { uploaded })
        // Passes once the view model's catalog holds the uploaded title.
        until { vm.catalogWatchfaces.value.any { it.title == "Загруженный" } }
    }

    @Test
    fun pendingInstallTriggerInstallsTheQueuedFace() {
        start(withWatch = true)
        vm.activateDeveloperKey("epk-alice-7d1e52") { _, _ -> }
        until { vm.devStatus.value != null }
        // Uploads straight through apiClient and keeps the returned server id. The first trigger
        // below expects this face to be queued for the key.
        val id = runBlocking {
            vm.apiClient.uploadWatchfaceToOpenApi("epk-alice-7d1e52", "queued.bin",
                File("stubs/server-data/faces/band_minimal.bin").readBytes(), "В очереди", "rw5", false, true).getOrThrow()
        }
        var message: String? = null
        vm.triggerPendingInstallCheck { message = it }
        assertEquals("Запуск установки: В очереди", await { message })
        // An uploaded face has no watchface_id, so the app names it after the server's id.
        until { id.replace("-", "").take(12) in installedIds() }
        message = null
        // The server removes each queued id as it hands it out, so the second check finds the
        // queue empty.
        vm.triggerPendingInstallCheck { message = it }
        assertEquals("Очередь автоустановки пуста", await { message })
    }

    @Test
    fun activatesAndDeactivatesADeveloperKey() {
        start()
        var result: Pair<Boolean, String>? = null
        vm.activateDeveloperKey("wrong-key") { ok, msg -> result = ok to msg }
        assertFalse(await { result }.first)
        assertFalse(vm.isDeveloperMode.value)

        result = null
        // The server matches keys exactly, so success here needs the view model to drop the
        // surrounding spaces.
        vm.activateDeveloperKey(" epk-alice-7d1e52 ") { ok, msg -> result = ok to msg }
        assertTrue(await { result }.first)
        // The username comes from the server's verify reply for this key.
        assertEquals("alice_dev", vm.devUsername.value)
        assertTrue(vm.isDevTabUnlocked.value)
        // Test faces load only after the key is accepted.
        until { vm.testWatchfaces.value.map { it.title } == listOf("Test Face") }

        vm.deactivateDeveloperKey()
        assertFalse(vm.isDeveloperMode.value)
        assertNull(vm.devStatus.value)
        // The stored key reads back as an empty string, not as the old key.
        assertEquals("", AppStorage(app).getDevApiKey())
    }

    @Test
    fun updateCheckAndApkDownload() {
        start()
        // The startup check finds the server's newer version and shows the dialog.
        until { vm.isUpdateDialogVisible.value }
        // version_name is taken straight from the server's version record.
        assertEquals("1.1", vm.availableUpdate.value!!.version_name)
        vm.startUpdateDownload(app)
        // nextStartedActivity stays null until the download finishes and the installer intent is
        // started.
        val intent = await { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file name carries the version, 1.1 here, and the content must equal the server's
        // .apk.
        val apk = File(app.cacheDir, "updates/epeius-update-v1.1.apk")
        assertArrayEquals(File("stubs/server-data/epeius.apk").readBytes(), apk.readBytes())
        assertFalse(vm.isUpdateDialogVisible.value)
    }

    @Test
    fun themeChangePersists() {
        start()
        vm.setTheme(ThemeMode.LIGHT_ORANGE)
        // A second view model reads the theme back, which shows it was saved and not only held in
        // state.
        assertEquals(ThemeMode.LIGHT_ORANGE, MainScreenViewModel(app).currentTheme.value)
    }

    @Test
    fun errorIsShownAndDismissed() {
        start()
        // With no face selected, starting an install only sets this error.
        vm.startInstallWatchface()
        assertEquals("Сначала выберите циферблат из списка!", vm.activeErrorMessage.value)
        vm.dismissError()
        assertNull(vm.activeErrorMessage.value)
    }

    @Test
    fun bannedDeviceSeesTheBanAndNoInstallStarts() {
        // The device_uuid is written with commit, which is synchronous, before the view model
        // exists. The test expects the server to treat this id as banned.
        app.getSharedPreferences("epeius_storage", 0).edit().putString("device_uuid", "0badbad0-0000-4000-8000-000000000017").commit()
        // start is skipped: the server answers a banned device's handshake and watchface requests
        // with 403, so the wait for categories would time out.
        vm = MainScreenViewModel(app)
        val ban = await { vm.banState.value }
        assertEquals("Перепродажа чужих циферблатов", ban.reason)
        // The install is refused at once: the error is set, no modal opens and nothing stays
        // selected.
        vm.installServerWatchface(ServerWatchfaceItem("7f3c1a20-0001", "orangedig001", "Orange Digital", author_name = "Ivan Petrov"))
        assertEquals("Устройство заблокировано", vm.activeErrorMessage.value)
        assertFalse(vm.isInstallModalVisible.value)
        assertNull(vm.selectedWatchface.value)
    }

    @Test
    fun clearPreviewCacheRemovesCachedPreviews() {
        start()
        // Loads the normal preview, not the AOD one, for the face with this server id.
        vm.loadPreview("7f3c1a20-0001", isAod = false)
        until { vm.previewBitmaps.value.isNotEmpty() }
        var done: String? = null
        vm.clearPreviewCache { done = it }
        // One preview was loaded, so one cache file is expected to be removed.
        assertEquals("Очищено файлов кэша: 1", await { done })
        // listFiles gives null if the folder is missing, and !! turns that into a failure.
        assertTrue(File(app.cacheDir, "previews").listFiles()!!.isEmpty())
    }
}
