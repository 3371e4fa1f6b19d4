package com.velviren.nativeplayer.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.velviren.nativeplayer.data.model.ThemeSetting

/**
 * Light palette. Text colours keep at least 4.5:1 contrast on background, surface and card, and
 * the accent is dark enough for white text on it.
 */
private val LightPalette = JPlayerPalette(
    background = Color(0xFFF6F6F9),
    surface = Color(0xFFFFFFFF),
    card = Color(0xFFECECF2),
    elevated = Color(0xFFFFFFFF),
    accent = Color(0xFF5B45D1),
    accentSoft = Color(0xFFE4DFFF),
    onAccent = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF16161C),
    textSecondary = Color(0xFF55555F),
    divider = Color(0xFFDADAE2),
    navigation = Color(0xFFFFFFFF),
    isDark = false,
)

/** Dark palette: light text on near-black greys, with a brighter accent that carries dark text. */
private val DarkPalette = JPlayerPalette(
    background = Color(0xFF121216),
    surface = Color(0xFF1A1A20),
    card = Color(0xFF23232B),
    elevated = Color(0xFF2C2C35),
    accent = Color(0xFFA595FF),
    accentSoft = Color(0xFF3A3366),
    onAccent = Color(0xFF160F3A),
    textPrimary = Color(0xFFF1F1F5),
    textSecondary = Color(0xFFABABB8),
    divider = Color(0xFF303039),
    navigation = Color(0xFF17171C),
    isDark = true,
)

/** AMOLED palette: the dark palette with pure black behind everything, so OLED pixels stay off. */
private val AmoledPalette = DarkPalette.copy(
    background = Color.Black,
    surface = Color.Black,
    card = Color(0xFF131317),
    elevated = Color(0xFF1C1C22),
    divider = Color(0xFF26262E),
    navigation = Color.Black,
)

/** The palette of the enclosing [JPlayerTheme]; outside one it is the dark palette. */
val LocalPalette: ProvidableCompositionLocal<JPlayerPalette> = staticCompositionLocalOf { DarkPalette }

/**
 * App theme. [ThemeSetting.System] follows the device's night mode; [amoled] only applies to a
 * dark theme. The same palette feeds MaterialTheme, so Material components match the app colours.
 */
@Composable
fun JPlayerTheme(theme: ThemeSetting, amoled: Boolean, content: @Composable () -> Unit) {
    val systemDark = (LocalContext.current.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    val dark = when (theme) {
        ThemeSetting.System -> systemDark
        ThemeSetting.Light -> false
        ThemeSetting.Dark -> true
    }
    val palette = when {
        !dark -> LightPalette
        amoled -> AmoledPalette
        else -> DarkPalette
    }
    val colorScheme = remember(palette) { palette.toColorScheme() }
    MaterialTheme(colorScheme = colorScheme) {
        // Content colour too, so text and icons drawn outside any Surface stay readable.
        CompositionLocalProvider(
            LocalPalette provides palette,
            LocalContentColor provides palette.textPrimary,
            content = content,
        )
    }
}

private fun JPlayerPalette.toColorScheme(): ColorScheme =
    (if (isDark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentSoft,
        onPrimaryContainer = textPrimary,
        secondary = accent,
        onSecondary = onAccent,
        secondaryContainer = accentSoft,
        onSecondaryContainer = textPrimary,
        background = background,
        onBackground = textPrimary,
        surface = surface,
        onSurface = textPrimary,
        surfaceVariant = card,
        onSurfaceVariant = textSecondary,
        surfaceContainerLowest = if (isDark) background else surface,
        surfaceContainerLow = surface,
        surfaceContainer = navigation,
        surfaceContainerHigh = elevated,
        surfaceContainerHighest = if (isDark) elevated else card,
        outline = textSecondary,
        outlineVariant = divider,
    )
