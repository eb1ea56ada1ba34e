package com.cylerex.media.projection

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.WindowManager
import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.media.projection.ui.MultiViewItem
import com.cylerex.media.projection.ui.startMultiTranslateActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The example: the host app's part, driven by the user's input as system properties
 * (screen: a PNG path; taps: "x,y x,y"; nodes: "left,top,right,bottom=translation" or
 * "left,top,right,bottom!" for a failed item, separated by ";"). Run by the README's command only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun run() {
        val host = Host()
        val app = host.app
        app.startMediaProjectionService(Activity.RESULT_OK, host.system.consentIntent())
        host.deliver()
        println("isRecording: ${MediaProjectionService.isRecording}")
        val png = File(System.getProperty("screen")).readBytes()
        val screen = BitmapFactory.decodeByteArray(png, 0, png.size)
        host.showScreen { it.drawBitmap(screen, 0f, 0f, null) }

        app.startCaptureSnapshot()
        host.deliver()
        for (view in host.overlays()) {
            val params = view.layoutParams as WindowManager.LayoutParams
            println("overlay at (${params.x}, ${params.y}) size ${params.width}x${params.height}: ${view.text}")
        }
        app.startRemoveOverlay()
        host.deliver()
        println("overlays left: ${host.overlays().size}")

        for (tap in System.getProperty("taps").split(" ")) {
            val (x, y) = tap.split(",").map { it.toInt() }
            println("tap ($x, $y): ${host.detectText(x, y)?.text}")
        }
        app.stopDetectText()
        host.deliver()

        val nodes = System.getProperty("nodes").split(";").map { node ->
            val (l, t, r, b) = node.substringBefore('=').trimEnd('!').split(",").map { it.toInt() }
            MultiViewItem(Rect(l, t, r, b), node.substringAfter('=', ""), !node.endsWith("!"))
        }
        app.startMultiTranslateActivity(ArrayList(nodes))
        val activity = host.launchActivity(MultiTranslateActivity::class.java)
        for (box in textViews(activity.window.decorView)) {
            val place = IntArray(2).also { box.getLocationOnScreen(it) }
            println("box at (${place[0]}, ${place[1]}) size ${box.width}x${box.height}: ${box.text}")
        }
        tap(activity.window.decorView, 1f, 1f)
        println("multi-translate screen finished on tap: ${activity.isFinishing}")

        app.stopMediaProjectionService(0, Intent())
        host.deliver()
        println("isRecording: ${MediaProjectionService.isRecording}")
    }
}
