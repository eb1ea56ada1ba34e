package com.cylerex.media.projection.ui

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import com.cylerex.media.projection.Host
import com.cylerex.media.projection.tap
import com.cylerex.media.projection.textViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class MultiTranslateActivityTest {
    private val host = Host()
    private val app = host.app
    private val rects = listOf(Rect(20, 40, 220, 100), Rect(20, 300, 260, 360))

    private fun open(): MultiTranslateActivity {
        app.startMultiTranslateActivity(
            arrayListOf(MultiViewItem(rects[0], "Bonjour", true), MultiViewItem(rects[1], null, false))
        )
        return host.launchActivity(MultiTranslateActivity::class.java)
    }

    @Test
    fun showsEachTranslationAtItsRectAndATapExits() {
        val activity = open()
        val views = textViews(activity.window.decorView)
        assertEquals(listOf("Bonjour", "error"), views.map { it.text.toString() })
        views.forEachIndexed { i, view ->
            val place = IntArray(2).also { view.getLocationOnScreen(it) }
            assertTrue("${place.toList()} in ${rects[i]}", rects[i].contains(place[0], place[1]))
        }
        tap(activity.window.decorView, 5f, 5f)
        val exit = shadowOf(app).broadcastIntents.single()
        assertEquals("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI", exit.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun finishBroadcastClosesIt() {
        val activity = open()
        app.sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_FINISH_MULTI).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
