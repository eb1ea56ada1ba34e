package com.cylerex.media.projection

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.cylerex.media.projection.widget.generateOverlayView
import com.google.mlkit.vision.text.Text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaProjectionServiceTest {
    private val host = Host()
    private val displayManager = host.app.getSystemService(DisplayManager::class.java)

    private fun startProjection() {
        host.app.startMediaProjectionService(Activity.RESULT_OK, host.system.consentIntent())
        host.deliver()
    }

    private fun show(vararg lines: Pair<String, Float>) = host.showScreen { canvas ->
        val paint = Paint().apply { color = Color.BLACK; textSize = 40f; isAntiAlias = true }
        canvas.drawColor(Color.WHITE)
        for ((line, y) in lines) canvas.drawText(line, 20f, y, paint)
    }

    private fun projectionDisplay() = displayManager.displays.firstOrNull { it.name == "record_screen" }

    private fun detectText(x: Int, y: Int) = host.detectText(x, y)?.text

    @After
    fun stopService() {
        host.app.stopMediaProjectionService(0, Intent())
        host.deliver()
    }

    @Test
    fun startWithConsentProjectsTheRealScreenInTheForeground() {
        startProjection()
        assertTrue(MediaProjectionService.isRecording)
        assertEquals(100, shadowOf(host.service).lastForegroundNotificationId)
        val channel = host.app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("media_projection_channel_id")
        assertNotNull(channel)
        val screen = Point().also { displayManager.getDisplay(0).getRealSize(it) }
        val projected = Point().also { projectionDisplay()!!.getRealSize(it) }
        assertEquals(screen, projected)
    }

    @Test
    fun startWithoutConsentDataStartsNothing() {
        host.app.startService(
            Intent(host.app, MediaProjectionService::class.java).setAction("action_start_media_projection")
        )
        host.deliver()
        assertFalse(MediaProjectionService.isRecording)
        assertNull(projectionDisplay())
    }

    @Test
    fun stopByTheAppReleasesTheProjection() {
        startProjection()
        host.app.stopMediaProjectionService(0, Intent())
        host.deliver()
        assertFalse(MediaProjectionService.isRecording)
        assertTrue(host.system.stopped)
        assertNull(projectionDisplay())
    }

    @Test
    fun stopByTheSystemReleasesTheProjection() {
        startProjection()
        host.system.stop()
        host.idle()
        assertFalse(MediaProjectionService.isRecording)
        assertNull(projectionDisplay())
    }

    @Test
    fun captureSnapshotOverlaysEachBlockTranslatedBehindTheLoadingBar() {
        startProjection()
        show("Hello there" to 80f, "Good morning" to 320f)
        host.app.startCaptureSnapshot()
        host.deliver(idleMain = false)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertNotNull(host.windows().single().findViewById(R.id.mp_animation_view))
        host.idle()
        assertEquals(listOf("[zh] Hello there", "[zh] Good morning"), host.overlays().map { it.text.toString() })
        val (first, second) = host.overlays().map { it.layoutParams as WindowManager.LayoutParams }
        assertTrue(first.x in 15..25 && first.y in 45..60 && first.width > 150 && first.height in 20..40)
        assertTrue(second.x in 15..25 && second.y in 285..300)
        assertEquals(2, host.windows().size)
    }

    @Test
    fun detectTextFindsTheBlockUnderATapFromTheCachedScreenUntilStopped() {
        startProjection()
        show("Hello there" to 80f, "Good morning" to 320f)
        assertEquals("Hello there", detectText(60, 65))
        assertEquals("Good morning", detectText(100, 310))
        assertNull(detectText(150, 200))
        show("Thank you" to 200f)
        assertNull(detectText(60, 190))
        host.app.stopDetectText()
        host.deliver()
        assertEquals("Thank you", detectText(60, 190))
    }

    @Test
    fun overlayOfOneBlockStaysUntilOverlaysAreRemoved() {
        host.app.generateOverlayView(Text.TextBlock("Hello", Rect(10, 20, 110, 60)))
        val view = host.overlays().single()
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals("[zh] Hello", view.text.toString())
        assertEquals(listOf(10, 20, 100, 40), listOf(params.x, params.y, params.width, params.height))
        host.app.startRemoveOverlay()
        host.deliver()
        assertEquals(emptyList<View>(), host.windows())
    }
}
