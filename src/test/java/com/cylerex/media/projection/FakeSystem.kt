package com.cylerex.media.projection

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IDisplayManager
import android.hardware.display.VirtualDisplayConfig
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import android.os.PermissionEnforcer
import android.os.SystemClock
import android.view.Surface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.mlkit.vision.text.Text
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The system's side of a projection, as system_server's MediaProjectionManagerService holds it:
 * the IMediaProjection binder that the consent Intent carries. stop() is the system ending it.
 */
class FakeSystemProjection(context: Context) : IMediaProjection.Stub(PermissionEnforcer(context)) {
    private val callbacks = CopyOnWriteArrayList<IMediaProjectionCallback>()
    @Volatile var stopped = false
    override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun stop() {
        if (stopped) return
        stopped = true
        callbacks.forEach { it.onStop() }
    }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) {}

    /** The consent result, as the system's permission dialog returns it. */
    fun consentIntent(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@FakeSystemProjection)
    })
}

/**
 * The host under Robolectric: the compositor that draws the screen into the virtual display, and
 * Android delivering the app's starts and stops of the service.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val system = FakeSystemProjection(app)
    private val surfaces = CopyOnWriteArrayList<Surface>()
    var service: MediaProjectionService? = null
        private set
    private var startId = 0

    init {
        // Robolectric's display manager, wrapped to hand over the Surface of each virtual display.
        val global = DisplayManagerGlobal.getInstance()
        val field = DisplayManagerGlobal::class.java.getDeclaredField("mDm").apply { isAccessible = true }
        val real = field.get(global) as IDisplayManager
        field.set(global, Proxy.newProxyInstance(IDisplayManager::class.java.classLoader, arrayOf(IDisplayManager::class.java)) { _, method, args ->
            if (method.name == "createVirtualDisplay") (args[0] as VirtualDisplayConfig).surface?.let { surfaces += it }
            try { method.invoke(real, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
        })
    }

    /** Hands every start and stop the app asked for to the service, then lets its threads run. */
    fun deliver(idleMain: Boolean = true) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val running = service ?: Robolectric.setupService(MediaProjectionService::class.java).also { service = it }
            running.onStartCommand(intent, 0, ++startId)
        }
        if (shadow.nextStoppedService != null) {
            service?.onDestroy()
            service = null
            // The destroyed service's projection thread ends once its teardown has run.
            projectionThreads().forEach { it.join() }
        }
        idle(idleMain)
    }

    private fun projectionThreads() = Thread.getAllStackTraces().keys.filter { it.name == "projection_handler" && it.isAlive }

    fun idle(idleMain: Boolean = true) {
        projectionThreads().forEach { shadowOf((it as HandlerThread).looper).idle() }
        if (idleMain) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Binds the service as the app does and asks, from the app's worker thread, for the block at (x, y). */
    fun detectText(x: Int, y: Int): Text.TextBlock? = runBlocking(MediaProjectionService.singleThreadContext) {
        val binder = service!!.onBind(Intent(app, MediaProjectionService::class.java))
        (binder as MediaProjectionService.MediaProjectionBinder).detectText(x, y)
    }

    /** Starts the activity that the app asked for; its Intent crosses as a Parcel, as in Android. */
    fun <T : Activity> launchActivity(type: Class<T>): T {
        val parcel = Parcel.obtain()
        shadowOf(app).nextStartedActivity.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get().also { idle() }
    }

    /** Draws the screen into the projection's virtual display. */
    fun showScreen(draw: (Canvas) -> Unit) {
        val surface = surfaces.last()
        val canvas = surface.lockHardwareCanvas()
        draw(canvas)
        surface.unlockCanvasAndPost(canvas)
    }

    /** The windows on screen; the overlays are those of mp_overlay_view. */
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    fun overlays() = windows().filterIsInstance<TextView>().filter { it.id == R.id.tv_text }
}

/** The user's tap at (x, y) in the view's pixels. */
fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text views that a view shows, in drawing order. */
fun textViews(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
    else -> emptyList()
}
