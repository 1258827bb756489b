package com.bralalix.latenotif.ui

import androidx.compose.ui.graphics.Color
import com.bralalix.latenotif.data.TopicPalette

/**
 * Colour tokens of the app theme.
 */
data class LateColors internal constructor(
    /** Dark theme vs. light; also picks the TopicPalette variant. */
    val dark: Boolean,

    // Grounds and surfaces.
    val ground: Color,
    val surface: Color,
    val raised: Color,
    // Ink.
    val ink: Color,
    val muted: Color,
    val divider: Color,
    // Accent.
    val accent: Color,
    val onAccent: Color,
    val accentContainer: Color,
    val onAccentContainer: Color,
    // Tonal.
    val tonal: Color,
    val onTonal: Color,
    // Chips / switch / field chrome.
    val chip: Color,
    val switchOff: Color,
    val fieldBorder: Color,
    val checkBorder: Color,
    // Destructive.
    val danger: Color,
    // Warn.
    val warnContainer: Color,
    val warnInk: Color,
) {
    /** The i-th TopicPalette entry, resolved to this theme's variant. */
    fun topic(index: Int): Color = Color(TopicPalette.color(index, dark))
}
