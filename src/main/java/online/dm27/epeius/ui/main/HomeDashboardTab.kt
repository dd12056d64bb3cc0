/*
 * Renders the home tab as one lazily built scrolling list whose every part is read from view-model
 * state flows, so each new emission recomposes only the items that read it. The top-level lambdas
 * are fixed composable pieces (button contents, the empty-list text, the rank badge, an icon box)
 * passed into button and card slots rather than built inline. Taps go back to the view model for
 * connecting, disconnecting, refreshing, choosing a paired device, filtering by category,
 * installing a face and opening the community group, while link banners start an activity directly
 * and category banners also call the catalog callback.
 */
package online.dm27.epeius.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Passed where a slot must be filled but should draw nothing, such as the badge slot for faces
 * ranked fourth and lower.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * Shown in place of the chip row whenever the paired list is empty.
 */
internal val noBoundWatchesText: @Composable () -> Unit = { Text("Нет привязанных часов", fontSize = 12.sp) }

/**
 * Button content while a connection attempt runs; the spinner is drawn in onPrimary so it stays
 * visible on the filled button.
 */
internal val connectingButtonContent: @Composable RowScope.() -> Unit = { CircularProgressIndicator(Modifier.size(16.dp), color=MaterialTheme.colorScheme.onPrimary, strokeWidth=2.dp); Spacer(Modifier.width(6.dp)); Text("Подключение...", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

/**
 * Button content for the outlined button shown while a device is connected.
 */
internal val connectedButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(6.dp)); Text("Подключено", color=MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

internal val connectButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Bluetooth, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Подключить", fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1) }

/**
 * Badge handed to WatchfaceCard for list indexes 0, 1 and 2 only.
 */
internal val topThreeBadge: @Composable () -> Unit = {
                    Text("топ 3", modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
                        color = MaterialTheme.colorScheme.onPrimary, fontSize = 11.sp, fontWeight = FontWeight.Black)
                }

/**
 * Centers a 20 dp watch icon in all the space its parent gives, because the box fills its maximum
 * size.
 */
internal val watchIconBox: @Composable () -> Unit = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(Icons.Default.Watch, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary) } }

/**
 * The home tab: the watch with its connect button, battery and storage, the paired watches, the
 * promo banners, the top faces (the first three badged) and the community link.
 */
@Composable
internal fun HomeDashboardTab(viewModel: MainScreenViewModel, onOpenCatalog: () -> Unit) {
    // Kept for starting link activities from banners and for opening the community group.
    val context = LocalContext.current
    // Each delegate yields the flow's latest value, and collection pauses while the lifecycle is
    // below STARTED.
    val connected by viewModel.connectedDevice.collectAsStateWithLifecycle()
    val connecting by viewModel.isConnecting.collectAsStateWithLifecycle()
    val status by viewModel.connectionStatus.collectAsStateWithLifecycle()
    val paired by viewModel.pairedDevices.collectAsStateWithLifecycle()
    val activeMac by viewModel.activeDeviceMac.collectAsStateWithLifecycle()
    // Its name is the fallback title when no device is connected.
    val watch by viewModel.effectiveUserWatch.collectAsStateWithLifecycle()
    val battery by viewModel.watchBattery.collectAsStateWithLifecycle()
    val storage by viewModel.watchStorage.collectAsStateWithLifecycle()
    val banners by viewModel.promoBanners.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val top by viewModel.topWatchfaces.collectAsStateWithLifecycle()
    val previews by viewModel.previewBitmaps.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // A connected device's own name wins over the stored watch name.
                    Text(connected?.name ?: watch.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    if (status.isNotEmpty()) Text(status, fontSize = 12.sp)
                    // A null battery hides the line; percent 80 while charging gives "Батарея: 80%
                    // (заряжается)".
                    battery?.let { Text("Батарея: ${it.percent}%" + if (it.isCharging) " (заряжается)" else "") }
                    // For usedMb 12.345, totalMb 64 and percentUsed 19 this gives "Память: 12.3 /
                    // 64.0 МБ (19%)"; %% prints a literal percent sign, and format uses the
                    // default locale, so the decimal separator may be a comma.
                    storage?.let { Text("Память: %.1f / %.1f МБ (%d%%)".format(it.usedMb, it.totalMb, it.percentUsed)) }
                    Row(Modifier.padding(top = 8.dp)) {
                        // Connecting is checked first, so the spinner button with its empty
                        // onClick wins even if a device is already set. Otherwise the connect
                        // button picks the paired device whose MAC equals activeMac ignoring case,
                        // else the first one, and it is disabled on an empty list.
                        when {
                            connecting -> Button(onClick = {}, content = connectingButtonContent)
                            connected != null -> OutlinedButton(onClick = viewModel::disconnectDevice, content = connectedButtonContent)
                            else -> Button(onClick = {
                                (paired.find { it.mac.equals(activeMac, ignoreCase = true) } ?: paired.firstOrNull())?.let { viewModel.connectPairedDevice(it) }
                            }, enabled = paired.isNotEmpty(), content = connectButtonContent)
                        }
                        // Refresh is offered only while connected.
                        if (connected != null) TextButton(onClick = viewModel::refreshWatchStatus) { Text("Обновить") }
                    }
                }
            }
        }
        item {
            // The chip row scrolls sideways instead of wrapping, and a chip is selected when its
            // MAC matches activeMac ignoring case.
            if (paired.isEmpty()) noBoundWatchesText() else Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
                paired.forEach { dev ->
                    FilterChip(dev.mac.equals(activeMac, ignoreCase = true), { viewModel.selectPairedDevice(dev) }, { Text(dev.name) })
                }
            }
        }
        // Banner cards have no key, so they are tracked by position.
        items(banners) { banner ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(banner.badge, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // trim drops the leading space when the emoji is empty.
                    Text("${banner.emoji} ${banner.title}".trim(), fontWeight = FontWeight.Bold)
                    Text(banner.subtitle, fontSize = 13.sp)
                    // A "category" banner opens the catalog on that category (by id or name); any
                    // other action opens its target as a link.
                    if (banner.action_type != "none" && banner.action_target.isNotBlank()) TextButton(onClick = {
                        if (banner.action_type == "category") {
                            // A target matches by numeric id as text or by name; if nothing
                            // matches the filter is left as it was.
                            categories.find { it.id.toString() == banner.action_target || it.name == banner.action_target }?.let { viewModel.setCategoryFilter(it.name) }
                            // The catalog opens even when no category matched. For link banners,
                            // any exception from startActivity is swallowed, so a URI no app can
                            // handle does nothing.
                            onOpenCatalog()
                        } else try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.action_target))) } catch (_: Exception) {}
                    }) { Text(banner.action_text) }
                }
            }
        }
        item { Text("Топ циферблатов", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // Keys are face ids, which must be unique, because LazyColumn rejects duplicate keys.
        itemsIndexed(top, key = { _, item -> item.id }) { index, item ->
            WatchfaceCard(viewModel, item, previews, if (index < 3) topThreeBadge else emptyContent) {
                // Sent as the card's trailing slot; installing goes through the view model with
                // the whole item.
                TextButton(onClick = { viewModel.installServerWatchface(item) }) { Text("Установить") }
            }
        }
        // Receives the context because opening the group needs one.
        item { TextButton(onClick = { viewModel.openCommunityGroup(context) }) { Text("Сообщество") } }
    }
}
