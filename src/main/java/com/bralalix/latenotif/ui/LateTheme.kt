/*
 * Gives composables the current LateColors value from LocalLateColors.
 */
package com.bralalix.latenotif.ui

import androidx.compose.runtime.Composable

/**
 * Accès aux tokens depuis les écrans : `LateTheme.colors`.
 */
object LateTheme {
    val colors: LateColors
        @Composable get() = LocalLateColors.current
}
