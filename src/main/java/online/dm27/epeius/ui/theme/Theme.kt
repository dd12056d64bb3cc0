/*
 * Builds three fixed Material 3 color schemes from the palette constants and picks one from a
 * ThemeMode inside EpeiusTheme, which wraps the given content in MaterialTheme together with the
 * shared Typography. The schemes are private top-level values, so each is created once and reused
 * on every recomposition. Dark Orange and Super Amoled start from darkColorScheme and Light Orange
 * from lightColorScheme, so any role not set here takes that builder's default. In each scheme the
 * error role reuses the accent (orange, or white on Super Amoled), so errors look like accented
 * elements.
 */
package online.dm27.epeius.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import online.dm27.epeius.data.model.ThemeMode

// ── Schéma Dark Orange ────────────────────────────────────────────────────────
private val DarkOrangeColorScheme = darkColorScheme(
    primary           = DarkOrangeAccent,
    onPrimary         = Color.White,
    primaryContainer  = DarkOrangeAccentDark,
    onPrimaryContainer= Color.White,
    secondary         = DarkOrangeAccent,
    onSecondary       = Color.White,
    tertiary          = DarkOrangeAccent,
    onTertiary        = Color.White,
    background        = DarkOrangeBg,
    onBackground      = DarkOrangeText,
    surface           = DarkOrangeCard,
    onSurface         = DarkOrangeText,
    surfaceVariant    = DarkOrangeCardVariant,
    onSurfaceVariant  = DarkOrangeTextMuted,
    error             = DarkOrangeAccent,
    outline           = DarkOrangeBorder,
    outlineVariant    = DarkOrangeBorder,
)

// ── Schéma Super Amoled ───────────────────────────────────────────────────────
private val SuperAmoledColorScheme = darkColorScheme(
    primary           = AmoledAccent,
    onPrimary         = Color.Black,
    primaryContainer  = AmoledAccentDark,
    onPrimaryContainer= Color.White,
    secondary         = Color.White,
    onSecondary       = Color.Black,
    tertiary          = Color.White,
    onTertiary        = Color.Black,
    background        = AmoledBg,
    onBackground      = AmoledText,
    surface           = AmoledCard,
    onSurface         = AmoledText,
    surfaceVariant    = AmoledCardVariant,
    onSurfaceVariant  = AmoledTextMuted,
    error             = Color.White,
    outline           = AmoledBorder,
    outlineVariant    = AmoledBorder,
)

// ── Schéma Light Orange ───────────────────────────────────────────────────────
// 3 niveaux de blanc : LightOrangeBg (page) / LightOrangeCard (cards) / LightOrangeCardVariant
private val LightOrangeColorScheme = lightColorScheme(
    primary           = LightOrangeAccent,
    onPrimary         = Color.White,
    primaryContainer  = Color(0xFFFFDBC8),
    onPrimaryContainer= Color(0xFF3B1200),
    secondary         = LightOrangeAccent,
    onSecondary       = Color.White,
    tertiary          = LightOrangeAccent,
    onTertiary        = Color.White,
    background        = LightOrangeBg,
    onBackground      = LightOrangeText,
    surface           = LightOrangeCard,
    onSurface         = LightOrangeText,
    surfaceVariant    = LightOrangeCardVariant,
    onSurfaceVariant  = LightOrangeTextMuted,
    error             = LightOrangeAccent,
    outline           = LightOrangeBorder,
    outlineVariant    = LightOrangeBorder,
)

/**
 * With no mode passed, the theme falls back to DARK_ORANGE, the same palette that the Epeius*
 * aliases in the color file point to.
 */
@Composable
fun EpeiusTheme(
    themeMode: ThemeMode = ThemeMode.DARK_ORANGE,
    content: @Composable () -> Unit
) {
    // This when is used as a value and has no else branch, so adding a ThemeMode constant stops
    // compilation until it is given a scheme here.
    val colorScheme = when (themeMode) {
        // For example, DARK_ORANGE gives a black background, #141416 cards and the #FF6D00 accent
        // as primary, with white text on it.
        ThemeMode.DARK_ORANGE  -> DarkOrangeColorScheme
        // Here the primary color is white, so onPrimary, onSecondary and onTertiary are black to
        // stay readable.
        ThemeMode.SUPER_AMOLED -> SuperAmoledColorScheme
        ThemeMode.LIGHT_ORANGE -> LightOrangeColorScheme
    }

    // When themeMode changes, recomposition passes the newly chosen scheme down, and every
    // descendant reading MaterialTheme.colorScheme updates.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
