/*
 * Fixed status colour constants, plus a secondary tint that follows the current Material theme.
 */
package com.bradania.check.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** Semantic status tints. */
internal object Tints {
    val red = Color(0xFFD70015)
    val orange = Color(0xFFC85A00)
    val green = Color(0xFF248A3D)
    val purple = Color(0xFF8944AB)

    /**
     * Reads the theme on each call, so it changes with the colour scheme; alpha 0.60 dims
     * onSurface.
     */
    @Composable
    @ReadOnlyComposable
    fun secondary(): Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.60f)
}
