package com.cylerex.media.projection.ui

import android.graphics.Rect
import java.io.Serializable

/**
 * One recognised item of the multi-translate screen: its place in screen pixels and its
 * translation, which a failed item lacks. It travels in an Intent's ArrayList extra, which is
 * Serializable, so the place is kept as plain numbers; Rect is not Serializable.
 */
class MultiViewItem(rect: Rect, val translation: String?, val isSuccess: Boolean) : Serializable {
    private val bounds = intArrayOf(rect.left, rect.top, rect.right, rect.bottom)

    val rect: Rect
        get() = Rect(bounds[0], bounds[1], bounds[2], bounds[3])
}
