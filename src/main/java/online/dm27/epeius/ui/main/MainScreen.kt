package online.dm27.epeius.ui.main

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.dm27.epeius.data.ble.WatchfaceInstallMode
import online.dm27.epeius.data.logging.AppLogger
import online.dm27.epeius.data.model.BanInfoData
import online.dm27.epeius.data.model.ServerWatchfaceItem
import online.dm27.epeius.data.model.SupportedWatches

private val tabTitles = listOf("Главная", "Каталог", "Мои часы", "Настройки", "Разраб.")
private val tabIcons = listOf(Icons.Default.Home, Icons.Default.Storefront, Icons.Default.Watch, Icons.Default.Settings, Icons.Default.Code)

/**
 * The app's one screen: its tabs along the bottom, the developer tab only once it is unlocked, and
 * the view model's dialogs above them. Bluetooth permissions are asked for first, then the saved
 * watch is connected.
 */
@Composable
fun MainScreen(viewModel: MainScreenViewModel) {
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { viewModel.checkAutoConnect() }
    LaunchedEffect(Unit) {
        permissions.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }
    val ban by viewModel.banState.collectAsStateWithLifecycle()
    ban?.let { BanScreen(it); return }
    val devTabUnlocked by viewModel.isDevTabUnlocked.collectAsStateWithLifecycle()
    val loading by viewModel.isLoadingServerData.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val tabCount = if (devTabUnlocked) 5 else 4
    if (tab >= tabCount) tab = 0
    Scaffold(bottomBar = {
        NavigationBar {
            for (i in 0 until tabCount) NavigationBarItem(selected = tab == i, onClick = { tab = i },
                icon = { Icon(tabIcons[i], null) }, label = { Text(tabTitles[i], fontSize = 10.sp, maxLines = 1) })
        }
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            when (tab) {
                0 -> HomeDashboardTab(viewModel) { tab = 1 }
                1 -> CatalogTab(viewModel)
                2 -> MyWatchTab(viewModel)
                3 -> SettingsTab(viewModel)
                else -> DeveloperTab(viewModel)
            }
        }
    }
    MainScreenDialogs(viewModel)
}

internal fun toast(context: Context, message: String) =
    // Some view model callbacks come from an IO thread; a toast needs the main thread.
    ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }

@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

/**
 * A server face with its preview and, where it has one, its AOD preview (watchIconBox until
 * loadPreview has fetched it), an optional badge on a primary container, and the caller's buttons.
 */
@Composable
internal fun WatchfaceCard(
    viewModel: MainScreenViewModel, item: ServerWatchfaceItem, previews: Map<String, Bitmap>,
    badge: @Composable () -> Unit = emptyContent, actions: @Composable RowScope.() -> Unit
) {
    LaunchedEffect(item.id) {
        viewModel.loadPreview(item.id, false)
        if (item.has_aod) viewModel.loadPreview(item.id, true)
    }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            (if (item.has_aod) listOf(item.id, "${item.id}_aod") else listOf(item.id)).forEach { key ->
                Box(Modifier.padding(end = 4.dp).size(56.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))) {
                    val bitmap = previews[key]
                    if (bitmap != null) Image(bitmap.asImageBitmap(), item.title, Modifier.fillMaxSize()) else watchIconBox()
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Box(Modifier.background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50))) { badge() }
                Text(item.title, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("${item.author_name} · ${item.target_model} · ${item.downloads_count} загрузок", fontSize = 12.sp, maxLines = 1)
            }
            Row(content = actions)
        }
    }
}

@Composable
private fun BanScreen(ban: BanInfoData) {
    Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text("Устройство заблокировано", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        Text("Причина: ${ban.reason}", Modifier.padding(top = 12.dp))
        Text(if (ban.banned_until == "PERMANENT") "Блокировка бессрочная" else "До: ${ban.banned_until}")
    }
}

@Composable
private fun CatalogTab(viewModel: MainScreenViewModel) {
    val model by viewModel.selectedWatchModel.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val filter by viewModel.activeCategoryFilter.collectAsStateWithLifecycle()
    val faces by viewModel.catalogWatchfaces.collectAsStateWithLifecycle()
    val previews by viewModel.previewBitmaps.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    var modelMenu by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    OutlinedButton(onClick = { modelMenu = true }) { Text("Модель: ${model.name}", maxLines = 1) }
                    DropdownMenu(modelMenu, { modelMenu = false }) {
                        SupportedWatches.VISIBLE_WATCHES.forEach { w ->
                            DropdownMenuItem(text = { Text(w.name) }, onClick = { modelMenu = false; viewModel.selectWatchModel(w) })
                        }
                    }
                }
                IconButton(onClick = viewModel::refreshServerData) { Icon(Icons.Default.Refresh, "Обновить каталог") }
            }
        }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
                FilterChip(filter.isEmpty(), { viewModel.setCategoryFilter("") }, { Text("Все") })
                categories.forEach { c -> FilterChip(filter == c.name, { viewModel.setCategoryFilter(c.name) }, { Text("${c.icon} ${c.name}".trim()) }) }
            }
        }
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Поиск циферблатов") }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { viewModel.searchCatalog(query) }),
                trailingIcon = { IconButton(onClick = { viewModel.searchCatalog(query) }) { Icon(Icons.Default.Search, "Найти") } })
        }
        if (faces.isEmpty()) item { Text("Циферблаты не найдены") }
        items(faces, key = { it.id }) { item ->
            WatchfaceCard(viewModel, item, previews) { TextButton(onClick = { viewModel.installServerWatchface(item) }) { Text("Установить") } }
        }
    }
}

@Composable
private fun MyWatchTab(viewModel: MainScreenViewModel) {
    val faces by viewModel.watchInstalledFaces.collectAsStateWithLifecycle()
    val loading by viewModel.isLoadingWatchFaces.collectAsStateWithLifecycle()
    val connected by viewModel.connectedDevice.collectAsStateWithLifecycle()
    val cached by viewModel.cachedServerFaces.collectAsStateWithLifecycle()
    val previews by viewModel.previewBitmaps.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Циферблаты на часах", Modifier.weight(1f))
                IconButton(onClick = viewModel::refreshWatchInstalledFaces) { Icon(Icons.Default.Refresh, "Обновить список") }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (faces.isEmpty()) Text(if (connected == null) "Часы не подключены" else "Список пуст")
        }
        items(faces, key = { it.id }) { face ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(face.name, fontWeight = FontWeight.Bold)
                        Text(if (face.isCurrent) "Активен · ${face.id}" else face.id, fontSize = 12.sp)
                    }
                    if (!face.isCurrent) TextButton(onClick = { viewModel.applyWatchfaceOnWatch(face.id) }) { Text("Применить") }
                    if (face.canRemove) TextButton(onClick = { viewModel.deleteWatchfaceFromWatch(face.id) }) { Text("Удалить") }
                }
            }
        }
        item { SectionTitle("Загруженные циферблаты") }
        if (cached.isEmpty()) item { Text("Загруженных циферблатов нет") }
        items(cached, key = { "cached-" + it.id }) { item ->
            WatchfaceCard(viewModel, item, previews) {
                TextButton(onClick = { viewModel.installServerWatchface(item) }) { Text("Установить") }
                TextButton(onClick = { viewModel.removeCachedWatchface(item) }) { Text("Удалить") }
            }
        }
    }
}

/** The three ways to install a face; AUTO lets the view model pick the format for the watch. */
@Composable
internal fun InstallModeButtons(onInstall: (WatchfaceInstallMode) -> Unit) = Row(Modifier.horizontalScroll(rememberScrollState())) {
    TextButton(onClick = { onInstall(WatchfaceInstallMode.AUTO) }) { Text("Авто") }
    TextButton(onClick = { onInstall(WatchfaceInstallMode.MWZ) }) { Text("MWZ") }
    TextButton(onClick = { onInstall(WatchfaceInstallMode.RESOURCE_BIN) }) { Text("resource.bin") }
}

@Composable
private fun MainScreenDialogs(viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val error by viewModel.activeErrorMessage.collectAsStateWithLifecycle()
    val installVisible by viewModel.isInstallModalVisible.collectAsStateWithLifecycle()
    val progress by viewModel.installProgress.collectAsStateWithLifecycle()
    val selected by viewModel.selectedWatchface.collectAsStateWithLifecycle()
    val updateVisible by viewModel.isUpdateDialogVisible.collectAsStateWithLifecycle()
    val update by viewModel.availableUpdate.collectAsStateWithLifecycle()
    val downloading by viewModel.isDownloadingUpdate.collectAsStateWithLifecycle()
    val updateProgress by viewModel.updateDownloadProgress.collectAsStateWithLifecycle()
    val loginVisible by viewModel.isLoginDialogVisible.collectAsStateWithLifecycle()
    val logVisible by viewModel.isLogViewerVisible.collectAsStateWithLifecycle()

    if (installVisible) AlertDialog(
        onDismissRequest = {},
        title = { Text(progress.stage.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                selected?.let { Text(it.fileName, fontWeight = FontWeight.Bold) }
                LinearProgressIndicator({ progress.progress }, Modifier.fillMaxWidth())
                Text(progress.statusText)
                if (progress.totalBytes > 0) Text("${progress.currentBytes / 1024} / ${progress.totalBytes / 1024} КБ · пакет ${progress.currentSlice}/${progress.totalSlices} · %.1f КБ/с".format(progress.speedKbps), fontSize = 12.sp)
                if (progress.isError) {
                    Text(progress.errorDetails ?: "Ошибка установки", color = MaterialTheme.colorScheme.error)
                    Text("Повторить как:", fontSize = 12.sp)
                    InstallModeButtons(viewModel::startInstallWatchface)
                }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.setInstallModalVisible(false) }) { Text("Закрыть") } }
    )
    if (updateVisible) update?.let { info ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdateDialog,
            title = { Text("Доступно обновление ${info.version_name}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(info.changelog)
                    Text("Размер: %.1f МБ".format(info.apk_size / 1048576.0), fontSize = 12.sp)
                    if (downloading) LinearProgressIndicator({ updateProgress }, Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            },
            confirmButton = { Button(onClick = { viewModel.startUpdateDownload(context) }, enabled = !downloading) { Text("Скачать") } },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdateDialog, enabled = !downloading) { Text("Позже") } }
        )
    }
    if (logVisible) AlertDialog(
        onDismissRequest = { viewModel.setLogViewerVisible(false) },
        title = { Text("Журнал") },
        text = {
            Text(AppLogger.exportToString().ifEmpty { "Журнал пуст" }, Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                fontFamily = FontFamily.Monospace, fontSize = 10.sp)
        },
        confirmButton = { TextButton(onClick = { viewModel.setLogViewerVisible(false) }) { Text("Закрыть") } },
        dismissButton = {
            Row {
                TextButton(onClick = { viewModel.copyLogsToClipboard(context) }) { Text("Копировать") }
                TextButton(onClick = { viewModel.shareLogs(context) }) { Text("Поделиться") }
            }
        }
    )
    if (loginVisible) LoginDialog(viewModel)
    error?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::dismissError) { Text("OK") } },
            dismissButton = { TextButton(onClick = { viewModel.copyErrorToClipboard(context) }) { Text("Копировать") } }
        )
    }
}
