/*
 * Renders the settings screen as one vertically scrolling column, plus a card for each paired
 * watch and a full-screen login dialog. What the screen shows comes from the view model's flows,
 * and each button hands its action back to the view model. Results come back through callbacks and
 * are shown as toasts. Text typed into the fields is kept locally with rememberSaveable, so it
 * survives recreation of the activity. The login dialog runs a WebView. When a loaded page has
 * left a passToken cookie, the dialog exchanges the cookies for a token, fetches the device list
 * and passes both to the view model.
 */
package online.dm27.epeius.ui.main

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import online.dm27.epeius.data.api.XiaomiCloudService
import online.dm27.epeius.data.model.PairedDevice
import online.dm27.epeius.data.model.ThemeMode

/** Taps on the version line that unlock (or hide again) the developer tab. */
private const val DEV_TAB_TAPS = 7

/**
 * Each flow is collected with collectAsStateWithLifecycle, so the screen recomposes from the view
 * model's current values only while the lifecycle is at least started.
 */
@Composable
internal fun SettingsTab(viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val token by viewModel.accountToken.collectAsStateWithLifecycle()
    val paired by viewModel.pairedDevices.collectAsStateWithLifecycle()
    val scanning by viewModel.isBleScanning.collectAsStateWithLifecycle()
    val discovered by viewModel.discoveredBleDevices.collectAsStateWithLifecycle()
    val theme by viewModel.currentTheme.collectAsStateWithLifecycle()
    val devMode by viewModel.isDeveloperMode.collectAsStateWithLifecycle()
    val devUsername by viewModel.devUsername.collectAsStateWithLifecycle()
    val devRole by viewModel.devRole.collectAsStateWithLifecycle()
    var ssecurity by rememberSaveable { mutableStateOf("") }
    var manualName by rememberSaveable { mutableStateOf("") }
    var manualMac by rememberSaveable { mutableStateOf("") }
    var manualKey by rememberSaveable { mutableStateOf("") }
    var devKey by rememberSaveable { mutableStateOf("") }
    // Unlike the text fields, the tap counter uses plain remember, so recreating the activity
    // starts the count again from zero.
    var versionTaps by remember { mutableIntStateOf(0) }
    // Adapts to the view model's result callbacks by ignoring the success flag: the message is
    // toasted whether the action worked or failed.
    val report: (Boolean, String) -> Unit = { _, message -> toast(context, message) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Аккаунт Xiaomi")
        // Copied into a local val because a delegated state property cannot be smart-cast; only
        // through this copy does the else branch see a non-null token.
        val account = token
        if (account == null) Button(onClick = { viewModel.setLoginDialogVisible(true) }) { Text("Войти в аккаунт") }
        else {
            // Shows userId, or cUserId when userId is empty.
            Text("Аккаунт: ${account.userId.ifEmpty { account.cUserId }} (${account.region})")
            Row {
                Button(onClick = { viewModel.refreshDevicesFromCloud(report) }) { Text("Обновить устройства") }
                TextButton(onClick = viewModel::logout) { Text("Выйти") }
            }
            OutlinedTextField(ssecurity, { ssecurity = it }, Modifier.fillMaxWidth(), label = { Text("ssecurity") }, singleLine = true)
            // Disabled while the field is blank. The typed value stays in the field after saving.
            OutlinedButton(onClick = { viewModel.updateSsecurity(ssecurity, report) }, enabled = ssecurity.isNotBlank()) { Text("Сохранить ssecurity") }
        }

        SectionTitle("Часы")
        // Shows the empty-list text; with an empty list the forEach below then draws nothing.
        if (paired.isEmpty()) noBoundWatchesText()
        paired.forEach { dev -> PairedDeviceCard(viewModel, dev) }
        // One button toggles scanning: the current scanning state picks both the call and the
        // label.
        Button(onClick = { if (scanning) viewModel.stopBleScan() else viewModel.startBleScan() }) { Text(if (scanning) "Остановить поиск" else "Найти часы") }
        discovered.forEach { dev ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${dev.name} · ${dev.mac} · ${dev.rssi} дБм", Modifier.weight(1f), fontSize = 13.sp)
                // Only a failed connection produces a toast; success is silent here.
                TextButton(onClick = { viewModel.connectDevice(dev) { ok -> if (!ok) toast(context, "Не удалось подключиться") } }) { Text("Подключить") }
            }
        }
        Text("Добавить вручную", fontWeight = FontWeight.Bold)
        OutlinedTextField(manualName, { manualName = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
        OutlinedTextField(manualMac, { manualMac = it }, Modifier.fillMaxWidth(), label = { Text("MAC-адрес") }, singleLine = true)
        OutlinedTextField(manualKey, { manualKey = it }, Modifier.fillMaxWidth(), label = { Text("Ключ авторизации (hex)") }, singleLine = true)
        // After adding, the MAC and key fields are cleared but the name is kept. The button needs
        // a MAC and a key; the name may be blank.
        OutlinedButton(onClick = { viewModel.addManualDevice(manualName, manualMac, manualKey); manualMac = ""; manualKey = "" },
            enabled = manualMac.isNotBlank() && manualKey.isNotBlank()) { Text("Добавить часы") }

        SectionTitle("Тема")
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
            // One chip per ThemeMode constant, in declaration order. The chip equal to the current
            // theme shows as selected, and picking a chip passes its mode to setTheme.
            ThemeMode.entries.forEach { mode -> FilterChip(theme == mode, { viewModel.setTheme(mode) }, { Text(mode.title) }) }
        }

        SectionTitle("Приложение")
        OutlinedButton(onClick = { viewModel.checkForAppUpdates(silent = false) }) { Text("Проверить обновления") }
        // clearPreviewCache hands back a message string, which is toasted as-is.
        OutlinedButton(onClick = { viewModel.clearPreviewCache { toast(context, it) } }) { Text("Очистить кэш превью") }
        Text("Версия ${viewModel.getAppVersionName()}", Modifier.clickable {
            // Pre-increment, so the first tap counts as 1. On the seventh tap the counter goes
            // back to 0 and toggleDevTab runs; its returned flag picks the toast, true meaning the
            // tab is now shown. Seven more taps toggle the tab again.
            if (++versionTaps >= DEV_TAB_TAPS) {
                versionTaps = 0
                toast(context, if (viewModel.toggleDevTab()) "Вкладка разработчика открыта" else "Вкладка разработчика скрыта")
            }
        }.padding(vertical = 8.dp), fontSize = 13.sp)

        SectionTitle("Ключ разработчика")
        // With developer mode on, the screen shows who the key belongs to and offers to switch the
        // key off; otherwise it offers a field to enter one.
        if (devMode) {
            Text("Разработчик: $devUsername ($devRole)")
            OutlinedButton(onClick = viewModel::deactivateDeveloperKey) { Text("Отключить ключ") }
        } else {
            OutlinedTextField(devKey, { devKey = it }, Modifier.fillMaxWidth(), label = { Text("Ключ") }, singleLine = true)
            OutlinedButton(onClick = { viewModel.activateDeveloperKey(devKey, report) }, enabled = devKey.isNotBlank()) { Text("Активировать") }
        }
    }
}

/**
 * Gives one card per paired watch with three actions. "Выбрать" only selects the watch; the other
 * two connect it through two different view model paths. Both connect paths share one callback
 * that toasts the device name on failure only.
 */
@Composable
private fun PairedDeviceCard(viewModel: MainScreenViewModel, dev: PairedDevice) {
    val context = LocalContext.current
    val report: (Boolean) -> Unit = { ok -> if (!ok) toast(context, "Не удалось подключиться к ${dev.name}") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(dev.name, fontWeight = FontWeight.Bold)
            Text("${dev.model} · ${dev.mac}", fontSize = 12.sp)
            Row {
                TextButton(onClick = { viewModel.selectPairedDevice(dev) }) { Text("Выбрать") }
                TextButton(onClick = { viewModel.connectPairedDevice(dev, report) }) { Text("Подключить") }
                TextButton(onClick = { viewModel.connectGattPairedDevice(dev, report) }) { Text("GATT") }
            }
        }
    }
}

/**
 * The account login: a WebView on the cloud service's login page. Once the page has left login
 * cookies, they are exchanged for a token, the account's devices are fetched, and the view model
 * takes both.
 */
@Composable
internal fun LoginDialog(viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions and built with the application context rather than the
    // composition's context.
    val service = remember { XiaomiCloudService(context.applicationContext) }
    // Stops a second exchange from starting when more pages finish while one is running. It also
    // switches the title to the loading text.
    var busy by remember { mutableStateOf(false) }
    // usePlatformDefaultWidth = false lets the dialog fill the screen width. Both the dismiss
    // request and the cancel button only hide the dialog through the view model.
    Dialog(onDismissRequest = { viewModel.setLoginDialogVisible(false) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (busy) "Загрузка устройств..." else "Вход в аккаунт Xiaomi", Modifier.weight(1f).padding(8.dp), fontWeight = FontWeight.Bold)
                    TextButton(onClick = { viewModel.setLoginDialogVisible(false) }) { Text("Отмена") }
                }
                // The factory lambda builds the WebView once, when the AndroidView enters
                // composition.
                AndroidView({ ctx ->
                    WebView(ctx).apply {
                        // The login page needs JavaScript, and the cookie manager must accept
                        // cookies, or the passToken check below never succeeds.
                        settings.javaScriptEnabled = true
                        CookieManager.getInstance().setAcceptCookie(true)
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String) {
                                // getCookie returns every cookie for that URL as one "name=value;
                                // ..." string, or null when there are none.
                                val cookies = CookieManager.getInstance().getCookie(url)
                                // Pages that finish without a passToken cookie, or while an
                                // exchange is running, are ignored, so the user can move through
                                // the login pages freely.
                                if (busy || cookies == null || !cookies.contains("passToken=")) return
                                busy = true
                                // Runs in the dialog's composition scope, so the work is cancelled
                                // if the dialog leaves composition.
                                scope.launch {
                                    // The exchange always asks for region "ru", while the device
                                    // list uses the region on the returned token. mapCatching
                                    // turns a failed device fetch into a failed result, so the
                                    // single onFailure reports errors from either step.
                                    service.exchangeCookiesForToken(cookies, region = "ru")
                                        .mapCatching { token -> token to service.fetchDeviceList(token, token.region).getOrThrow() }
                                        .onSuccess { (token, devices) -> viewModel.onLoginSuccess(token, devices) }
                                        .onFailure { viewModel.showError("Ошибка входа: ${it.message}") }
                                    // Cleared after success or failure, so a later page finish can
                                    // start another attempt.
                                    busy = false
                                }
                            }
                        }
                        loadUrl(XiaomiCloudService.loginPageUrl())
                    }
                }, Modifier.fillMaxSize())
            }
        }
    }
}
