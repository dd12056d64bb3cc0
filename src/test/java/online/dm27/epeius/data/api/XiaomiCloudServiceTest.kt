package online.dm27.epeius.data.api

import android.webkit.CookieManager
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.stubs.EpeiusStubServer
import online.dm27.epeius.stubs.StandInCloud
import online.dm27.epeius.stubs.StandInWatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XiaomiCloudServiceTest {
    private val server = EpeiusStubServer().start().also { System.setProperty("epeius.cloud_url", it.baseUrl) }
    private val service = XiaomiCloudService(RuntimeEnvironment.getApplication())

    @After
    fun stopStub() {
        server.stop()
        System.clearProperty("epeius.cloud_url")
    }

    /** Signs in on the stand-in's login page and keeps its cookies, as the login WebView does. */
    private fun logIn() {
        val form = FormBody.Builder().add("user", StandInCloud.LOGIN).add("password", StandInCloud.PASSWORD).build()
        val response = OkHttpClient().newCall(Request.Builder().url(XiaomiCloudService.loginPageUrl()).post(form).build()).execute()
        response.headers("Set-Cookie").forEach { CookieManager.getInstance().setCookie(server.baseUrl, it) }
    }

    @Test
    fun loginCookiesGiveTokenAndDeviceList() = runBlocking {
        logIn()
        val token = service.exchangeCookiesForToken("", "ru").getOrThrow()
        assertEquals(StandInCloud.USER_ID, token.userId)
        val watch = service.fetchDeviceList(token, "ru").getOrThrow().single { it.mac == StandInWatch.MAC }
        assertEquals(StandInWatch.AUTH_KEY_HEX, watch.encryptKey)
        assertEquals("ws3", SupportedWatches.findMatching(watch.name, watch.model)?.id)
    }
}
