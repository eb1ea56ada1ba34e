package com.cylerex.media.projection.widget

import android.animation.AnimationHandler
import android.os.Looper
import com.cylerex.media.projection.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadViewManagerTest {
    private val host = Host()
    private val app = host.app

    private fun loadingBars() = host.windows()

    private fun sweep() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))

    @Test
    fun markedBarHidesWhenItsSweepRepeats() {
        app.showLoadingView()
        app.showLoadingView()
        val bar = loadingBars().single()
        app.markHideLoadingView()
        assertEquals(listOf(bar), loadingBars())
        sweep()
        assertEquals(emptyList<Any>(), loadingBars())
        // A mark cleared by hiding does not remove the next bar at its first repeat.
        app.markHideLoadingView()
        app.hideLoadingView()
        app.showLoadingView()
        sweep()
        assertEquals(listOf(bar), loadingBars())
        app.hideLoadingView()
        // Hiding stops the bar's endless sweep, so showing again runs one sweep, not two.
        app.showLoadingView()
        assertEquals(1, AnimationHandler.getAnimationCount())
        app.hideLoadingView()
        assertEquals(0, AnimationHandler.getAnimationCount())
        app.clear()
        app.showLoadingView()
        assertNotSame(bar, loadingBars().single())
        app.hideLoadingView()
    }
}
