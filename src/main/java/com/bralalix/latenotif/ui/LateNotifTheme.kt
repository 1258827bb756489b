/*
 * The app theme: the light and dark LateColors values, LocalLateColors that LateTheme.colors
 * reads, and LateNotifTheme, which picks one by the system night setting and wraps MaterialTheme.
 * The greys are those of OverlayController's covers and the widget, the accents those of
 * TopicPalette.
 */
package com.bralalix.latenotif.ui

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

val LightLateColors = LateColors(
    dark = false,
    ground = Color(0xFFF3F4F8),
    surface = Color(0xFFFFFFFF),
    raised = Color(0xFFE4E6F0),
    ink = Color(0xFF14161C),
    muted = Color(0xFF4A4F5E),
    divider = Color(0xFFD5D8E3),
    accent = Color(0xFF1F5FD6),
    onAccent = Color(0xFFFFFFFF),
    accentContainer = Color(0xFFD6E2FA),
    onAccentContainer = Color(0xFF0D2A63),
    tonal = Color(0xFFE4E6F0),
    onTonal = Color(0xFF14161C),
    chip = Color(0xFFE4E6F0),
    switchOff = Color(0xFFC9CCD8),
    fieldBorder = Color(0xFFB8BCCB),
    checkBorder = Color(0xFF4A4F5E),
    danger = Color(0xFFC8371F),
    warnContainer = Color(0xFFFCE9CF),
    warnInk = Color(0xFFA86400),
)

val DarkLateColors = LateColors(
    dark = true,
    ground = Color(0xFF14161C),
    surface = Color(0xFF23262F),
    raised = Color(0xFF3A3E4B),
    ink = Color(0xFFECEDF2),
    muted = Color(0xFFA3A8B8),
    divider = Color(0xFF3A3E4B),
    accent = Color(0xFF7FA6FF),
    onAccent = Color(0xFF0D1A38),
    accentContainer = Color(0xFF233A6B),
    onAccentContainer = Color(0xFFD6E2FA),
    tonal = Color(0xFF3A3E4B),
    onTonal = Color(0xFFECEDF2),
    chip = Color(0xFF3A3E4B),
    switchOff = Color(0xFF5A5F6E),
    fieldBorder = Color(0xFF5A5F6E),
    checkBorder = Color(0xFFA3A8B8),
    danger = Color(0xFFFF7A5C),
    warnContainer = Color(0xFF4A3515),
    warnInk = Color(0xFFFFC466),
)

val LocalLateColors = staticCompositionLocalOf { LightLateColors }

/** Thème de l'app : clair ou sombre selon le réglage du système. */
@Composable
fun LateNotifTheme(content: @Composable () -> Unit) {
    val dark = (LocalContext.current.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    val colors = if (dark) DarkLateColors else LightLateColors
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent,
            primaryContainer = colors.accentContainer, onPrimaryContainer = colors.onAccentContainer,
            secondaryContainer = colors.tonal, onSecondaryContainer = colors.onTonal,
            background = colors.ground, onBackground = colors.ink,
            surface = colors.surface, onSurface = colors.ink, onSurfaceVariant = colors.muted,
            surfaceContainerHigh = colors.raised, outline = colors.fieldBorder, error = colors.danger,
        )
    } else {
        lightColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent,
            primaryContainer = colors.accentContainer, onPrimaryContainer = colors.onAccentContainer,
            secondaryContainer = colors.tonal, onSecondaryContainer = colors.onTonal,
            background = colors.ground, onBackground = colors.ink,
            surface = colors.surface, onSurface = colors.ink, onSurfaceVariant = colors.muted,
            surfaceContainerHigh = colors.raised, outline = colors.fieldBorder, error = colors.danger,
        )
    }
    CompositionLocalProvider(LocalLateColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
