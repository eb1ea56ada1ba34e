package com.cylerex.media.projection.ui.ui.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.cylerex.media.projection.R

/** Behind the translated text, the overlay windows' own mp_overlay_background. */
val Colors.overlayViewBackground: Color
    @Composable get() = colorResource(R.color.mp_overlay_background)

@Composable
fun HiOverlayTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
