/*
 * Adds a WindowInsets companion helper that turns the safe-drawing insets into PaddingValues, so
 * content can be padded clear of system bars, cutouts and the keyboard.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable

@Composable
fun WindowInsets.Companion.safeDrawingCompat(): PaddingValues =
    safeDrawing.asPaddingValues()
