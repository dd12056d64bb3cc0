/*
 * Tests the account flow of MainScreenViewModel and XiaomiCloudService against an EpeiusStubServer
 * started in-process, whose address goes into both the epeius.base_url and epeius.cloud_url
 * properties before each test. logIn posts the fixed credentials and copies the returned cookies
 * into the Robolectric CookieManager. start saves a token with an empty ssecurity and builds the
 * view model. refresh then keeps idling the main looper until refreshDevicesFromCloud reports. The
 * tests call these as logIn, start, refresh, except that the error test changes cookies between
 * refreshes on one view model.
 */
package online.dm27.epeius.ui.main

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import online.dm27.epeius.data.api.XiaomiCloudService
import online.dm27.epeius.data.model.MiAccountToken
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.storage.AppStorage
import online.dm27.epeius.stubs.EpeiusStubServer
import online.dm27.epeius.stubs.StandInCloud
import online.dm27.epeius.stubs.StandInWatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs against the cloud sign-in stand-in: token, devices, errors and logout. */
@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server on a
     * free port, and tearDown stops it.
     */
    private val server = EpeiusStubServer().start()
    private val storage = AppStorage(app)
    /**
     * Both keys point at the one server, because its router hands the /pass/ sign-in paths and
     * /api/v1/devices to the cloud handler.
     */
    private val addresses = listOf("epeius.base_url", "epeius.cloud_url")
    /**
     * Only start assigns this. The null-aware calls in tearDown therefore skip the view model
     * cleanup for tests that never build one.
     */
    private var started: MainScreenViewModel? = null

    @Before
    fun setUp() = addresses.forEach { System.setProperty(it, server.baseUrl) }

    @After
    fun tearDown() {
        // Cancelling the scope stops coroutines the view model launched before the server
        // underneath them is stopped.
        started?.viewModelScope?.cancel()
        started?.bleManager?.disconnect()
        server.stop()
        // Clearing both properties keeps later tests from picking up this server's address once it
        // is gone.
        addresses.forEach(System::clearProperty)
    }

    /** Signs in on the stand-in's login page and keeps its cookies, as the login WebView does. */
    private fun logIn() {
        val form = FormBody.Builder().add("user", StandInCloud.LOGIN).add("password", StandInCloud.PASSWORD).build()
        // A plain OkHttpClient keeps no cookies, so they have to be read from the Set-Cookie
        // headers by hand below.
        val response = OkHttpClient().newCall(Request.Builder().url(XiaomiCloudService.loginPageUrl()).post(form).build()).execute()
        // Each cookie is stored for the server's base URL. The logout test later checks that no
        // cookie is left for that URL.
        response.headers("Set-Cookie").forEach { CookieManager.getInstance().setCookie(server.baseUrl, it) }
    }

    /** Starts the view model holding a token whose ssecurity is lost, so a refresh exchanges the cookies first. */
    private fun start(): MainScreenViewModel {
        // Empty ssecurity and cUserId with serviceToken "expired". The store test later checks
        // that ssecurity came back non-empty.
        storage.saveToken(MiAccountToken(ssecurity = "", serviceToken = "expired", cUserId = "", userId = StandInCloud.USER_ID))
        return MainScreenViewModel(app).also { started = it }
    }

    /** Calls refreshDevicesFromCloud and runs main-looper work until it reports. */
    private fun MainScreenViewModel.refresh(): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        // Only the callback writes result, so the loop below must keep the main looper running for
        // the callback to be delivered.
        refreshDevicesFromCloud { ok, text -> result = ok to text }
        // The limit is 30 s of wall time; check throws IllegalStateException("timed out") once it
        // is passed.
        val end = System.currentTimeMillis() + 30_000
        while (result == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor advances the paused main looper by 10 ms and runs the tasks that are due;
            // the sleep gives background work real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun loginCookiesGiveTokenAndDeviceList() = runBlocking {
        logIn()
        val service = XiaomiCloudService(app)
        // The empty first argument and region "ru" must still yield a token whose userId matches
        // StandInCloud.USER_ID.
        val token = service.exchangeCookiesForToken("", "ru").getOrThrow()
        assertEquals(StandInCloud.USER_ID, token.userId)
        // single fails the test if StandInWatch.MAC is listed zero times or more than once.
        val watch = service.fetchDeviceList(token, "ru").getOrThrow().single { it.mac == StandInWatch.MAC }
        assertEquals(StandInWatch.AUTH_KEY_HEX, watch.encryptKey)
        // The cloud's name and model must resolve to the SupportedWatches entry with id "ws3".
        assertEquals("ws3", SupportedWatches.findMatching(watch.name, watch.model)?.id)
    }

    @Test
    fun refreshDevicesFromCloudStoresTheDevices() {
        logIn()
        val vm = start()
        // The expected message carries the device count, 2 here, along with success.
        assertEquals(true to "Загружено устройств: 2", vm.refresh())
        // A non-empty ssecurity shows that the refresh replaced the saved token.
        assertTrue(storage.getToken()!!.ssecurity.isNotEmpty())
        assertEquals(StandInWatch.MAC, storage.getDevices().first().mac)
        // The stored list and pairedDevices must be equal, not just both non-empty.
        assertEquals(storage.getDevices(), vm.pairedDevices.value)
    }

    @Test
    fun missingOrWrongCookieShowsAnError() {
        val vm = start()
        // null means no cookie at all. The second case is a passToken the test expects to be
        // refused.
        for (cookie in listOf(null, "passToken=forged; Path=/")) {
            // Cookies are wiped first, so the second pass sends only the forged cookie.
            CookieManager.getInstance().removeAllCookies(null)
            cookie?.let { CookieManager.getInstance().setCookie(server.baseUrl, it) }
            // Dismissing clears the first pass's error, so it cannot satisfy the second pass's
            // check.
            vm.dismissError()
            val (ok, text) = vm.refresh()
            assertFalse(ok)
            // The text given to the callback must also be the error on screen.
            assertEquals(text, vm.activeErrorMessage.value)
            assertTrue(storage.getDevices().isEmpty())
        }
    }

    @Test
    fun logoutClearsTokenDevicesActiveMacAndCookies() {
        logIn()
        val vm = start()
        assertTrue(vm.refresh().first)
        // An active MAC is written straight to storage so that logout has one to clear.
        storage.setActiveDeviceMac(StandInWatch.MAC)
        vm.logout()
        assertNull(storage.getToken())
        assertNull(vm.accountToken.value)
        assertTrue(storage.getDevices().isEmpty() && vm.pairedDevices.value.isEmpty())
        // orEmpty lets the check pass whether the MAC was cleared to null or to "".
        assertEquals("", storage.getActiveDeviceMac().orEmpty())
        assertEquals("", vm.activeDeviceMac.value.orEmpty())
        // getCookie gives null when nothing is stored for the URL, so logout must also empty the
        // WebView cookie store.
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl))
    }
}
