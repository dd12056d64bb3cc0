package online.dm27.epeius

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.ByteBuffer
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.SupportedWatches
import online.dm27.epeius.data.model.ThemeMode
import online.dm27.epeius.data.storage.AppStorage
import online.dm27.epeius.stubs.EpeiusStubServer
import online.dm27.epeius.stubs.StandInWatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * MainActivity with the stub server (epeius.base_url pointed at it) and the stand-in watch paired
 * and in reach. The first test is also the program's start (README): it leaves a screenshot under
 * target/screenshots and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenTest {
    private lateinit var server: EpeiusStubServer
    private lateinit var watch: StandInWatch

    // The server's faces are for Redmi Watch 5, so the stand-in watch is one.
    private val world = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // The view model factory keeps the first Application it is given, for the whole JVM:
            // without this, each test's view model would get the first test's app and its stored
            // settings.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // The native graphics runtime must look up its java.nio classes on this (the main)
            // thread: looked up first from another thread, they are not found and the JVM aborts.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
            server = EpeiusStubServer().start()
            System.setProperty("epeius.base_url", server.baseUrl)
            watch = StandInWatch(app, name = "Redmi Watch 5")
            val model = SupportedWatches.findMatching(watch.name, null)!!.modelCode
            AppStorage(app).saveDevices(listOf(PairedDevice(watch.name, model, watch.mac, StandInWatch.AUTH_KEY_HEX)))
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        }

        override fun after() {
            watch.close()
            server.stop()
            System.clearProperty("epeius.base_url")
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(world).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** For the settings tab, a scrolling column. */
    private fun scrollAndTap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test
    fun startShowsTopFacesAndTheConnectedWatch() {
        waitForText("Orange Digital")
        waitForText("Батарея")
        // The stub server offers a newer version, so the update dialog comes up first.
        waitForText("Доступно обновление")
        tap("Позже")
        compose.waitForIdle()
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val file = File("target/screenshots/main-screen.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Screenshot: ${file.absolutePath}\nOn screen:\n" + texts.joinToString("\n") { "  $it" })
        assertTrue(texts.containsAll(listOf("Redmi Watch 5", "Подключено", "Батарея: 76%", "топ 3", "Orange Digital")))
    }

    @Test
    fun installsACatalogFaceOntoTheWatch() {
        waitForText("Подключено")
        tap("Каталог")
        waitForText("Orange Digital")
        val before = watch.faces.size
        // The catalog is sorted by downloads, so the first button is Orange Digital's.
        compose.onAllNodesWithText("Установить")[0].performClick()
        waitForText("Циферблат успешно установлен!")
        assertEquals(before + 1, watch.faces.size)
    }

    @Test
    fun installBroadcastIsTakenFromTheAppAlone() {
        waitForText("Подключено")
        val receiver = shadowOf(compose.activity.application).registeredReceivers
            .single { it.intentFilter.hasAction("online.dm27.epeius.ACTION_INSTALL") }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags and (Context.RECEIVER_EXPORTED or Context.RECEIVER_NOT_EXPORTED))
        val before = watch.faces.size
        val face = File("stubs/server-data/faces/orange_digital.bin").absolutePath
        compose.activity.sendBroadcast(Intent("online.dm27.epeius.ACTION_INSTALL").putExtra("path", face))
        waitForText("Циферблат успешно установлен!")
        assertEquals(before + 1, watch.faces.size)
    }

    @Test
    fun appliesAFaceOnTheWatch() {
        waitForText("Подключено")
        tap("Мои часы")
        waitForText("Sport")
        // Classic is the current face; Sport is the first of the others.
        compose.onAllNodesWithText("Применить")[0].performClick()
        compose.waitUntil(20_000) { watch.currentFace == "sport02" }
    }

    @Test
    fun switchesTheTheme() {
        tap("Настройки")
        // The chips' row scrolls sideways, so scrolling to a chip moves that row alone; the title
        // below the row brings it into view first.
        compose.onNodeWithText("Приложение").performScrollTo()
        scrollAndTap(ThemeMode.LIGHT_ORANGE.title)
        assertEquals(ThemeMode.LIGHT_ORANGE, AppStorage(compose.activity).getTheme())
    }

    @Test
    fun opensTheDeveloperTabAndInspectsAPackage() {
        tap("Настройки")
        repeat(7) { scrollAndTap("Версия") }
        tap("Разраб.")
        scrollAndTap("Открыть пакет")
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        val face = File("stubs/server-data/faces/classic_analog.mwz")
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(face)))
        waitForText("Файлов в архиве: 2; resource.bin: есть")
        compose.onNodeWithText("ID classic00001", substring = true).assertExists()
    }
}
