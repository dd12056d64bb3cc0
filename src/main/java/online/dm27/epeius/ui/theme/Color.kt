package online.dm27.epeius.ui.theme

import androidx.compose.ui.graphics.Color

// ── Thème Clair Orange ── 3 fonds blancs différents, orange simple + sombre

// Fond externe — gris très léger
val LightOrangeBg           = Color(0xFFF4F4F6)
// Cards — blanc pur
val LightOrangeCard         = Color(0xFFFFFFFF)
// Cards alternées / surfaces secondaires — gris clair
val LightOrangeCardVariant  = Color(0xFFEAEAEC)
// Bordures — gris léger
val LightOrangeBorder       = Color(0xFFD4D4D8)

// Orange principal — une seule valeur, propre
val LightOrangeAccent       = Color(0xFFFF6D00)
val LightOrangeAccentDark   = Color(0xFFCC5700)
/**
 * Alpha 0x26 is 38/255, about 15% opacity over the accent orange.
 */
val LightOrangeAccentGlow   = Color(0x26FF6D00)

// Textes — noir adouci + gris
val LightOrangeText         = Color(0xFF111113)
val LightOrangeTextMuted    = Color(0xFF6B7280)

// ── Thème Dark Orange ── fond noir, orange + blanc
val DarkOrangeBg            = Color(0xFF000000)
val DarkOrangeCard          = Color(0xFF141416)
val DarkOrangeCardVariant   = Color(0xFF222226)
val DarkOrangeBorder        = Color(0xFF2C2C32)

// Orange principal
val DarkOrangeAccent        = Color(0xFFFF6D00)
val DarkOrangeAccentDark    = Color(0xFF8C3B00)
/**
 * Alpha 0x33 is 51/255, about 20% opacity, stronger than the light glow.
 */
val DarkOrangeAccentGlow    = Color(0x33FF6D00)

// Textes
val DarkOrangeText          = Color(0xFFFFFFFF)
val DarkOrangeTextMuted     = Color(0xFFA1A1AA)

// ── Super Amoled ── fond noir pur + blanc + gris
val AmoledBg                = Color(0xFF000000)
val AmoledCard              = Color(0xFF0C0C0D)
val AmoledCardVariant       = Color(0xFF18181A)
val AmoledBorder            = Color(0xFF27272A)

/**
 * The accent is white here, so Theme.kt pairs it with black on-primary text.
 */
val AmoledAccent            = Color(0xFFFFFFFF)
val AmoledAccentDark        = Color(0xFF3F3F46)
/**
 * Alpha 0x22 is 34/255, about 13% white.
 */
val AmoledAccentGlow        = Color(0x22FFFFFF)

val AmoledText              = Color(0xFFFFFFFF)
val AmoledTextMuted         = Color(0xFF88888E)


// ── Alias vers le thème Dark Orange (thème par défaut) ──
val EpeiusBlack      = DarkOrangeBg
/**
 * These aliases are fixed to Dark Orange values whatever theme is active, and editing a
 * DarkOrange* value changes them too.
 */
val EpeiusCard       = DarkOrangeCard
val EpeiusCardVariant = DarkOrangeCardVariant
val EpeiusOrange     = DarkOrangeAccent
val EpeiusOrangeDark = DarkOrangeAccentDark
val EpeiusOrangeGlow = DarkOrangeAccentGlow
val EpeiusText       = DarkOrangeText
val EpeiusTextMuted  = DarkOrangeTextMuted
