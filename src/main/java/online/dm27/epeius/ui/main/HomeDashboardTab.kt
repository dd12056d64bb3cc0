package online.dm27.epeius.ui.main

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
 * A top-level val, so every use shares one lambda instance.
 */
internal val emptyContent: @Composable () -> Unit = {}

internal val noBoundWatchesText: @Composable () -> Unit = { Text("Нет привязанных часов", fontSize = 12.sp) }

/**
 * onPrimary colours the spinner and text for a primary-filled button; a different container colour
 * could leave them unreadable.
 */
internal val connectingButtonContent: @Composable RowScope.() -> Unit = { CircularProgressIndicator(Modifier.size(16.dp), color=MaterialTheme.colorScheme.onPrimary, strokeWidth=2.dp); Spacer(Modifier.width(6.dp)); Text("Подключение...", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

/**
 * Tinted primary rather than onPrimary, so this must sit on a non-primary background or it
 * disappears.
 */
internal val connectedButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(6.dp)); Text("Подключено", color=MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

internal val connectButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Bluetooth, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Подключить", fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1) }

/**
 * The text is onPrimary and has no background of its own, so the caller must supply a
 * primary-coloured container.
 */
internal val topThreeBadge: @Composable () -> Unit = {
                    Text("топ 3", modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
                        color = MaterialTheme.colorScheme.onPrimary, fontSize = 11.sp, fontWeight = FontWeight.Black)
                }

/**
 * fillMaxSize takes the parent's bounds, so the caller must constrain the size; the icon stays
 * 20dp and centred.
 */
internal val watchIconBox: @Composable () -> Unit = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(Icons.Default.Watch, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary) } }
