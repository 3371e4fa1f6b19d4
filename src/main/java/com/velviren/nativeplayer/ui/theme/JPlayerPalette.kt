package com.velviren.nativeplayer.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic colors of the player theme; [isDark] marks a dark palette. */
data class JPlayerPalette(
    val background: Color,
    val surface: Color,
    val card: Color,
    val elevated: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,
    val navigation: Color,
    val isDark: Boolean
) {
    /**
     * Accent at 22% alpha on dark palettes and 14% on light ones. It is recomputed on every read,
     * not stored.
     */
    val accentMuted: Color
        get() = accent.copy(alpha = if (isDark) 0.22f else 0.14f)
}
