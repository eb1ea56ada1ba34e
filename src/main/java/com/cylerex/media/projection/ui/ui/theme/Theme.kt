package com.cylerex.media.projection.ui.ui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Behind the translated text, the same colour as the overlay windows' mp_overlay_background. */
val Colors.overlayViewBackground: Color
    get() = Color(0xF2FFFFFF)

@Composable
fun HiOverlayTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
