/*
 * Holds a screen capture in a foreground service and reads text from its frames. A MediaProjection
 * built from a permission result mirrors the real display, through a virtual display, into an
 * ImageReader that holds one RGBA frame. The Context helpers at the end send intents that
 * onStartCommand handles, and a bound client calls the binder's detectText with a tap position.
 * Setup, snapshots and teardown run on the projection_handler thread, while overlay view calls go
 * to the main looper. The start action must run first, because until then imageReader is null and
 * snapshots or detection give nothing.
 */
package com.cylerex.media.projection

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.mlkit.vision.text.Text
import com.cylerex.media.projection.widget.generateOverlayView
import com.cylerex.media.projection.widget.hideLoadingView
import com.cylerex.media.projection.widget.removeOverlayView
import com.cylerex.media.projection.widget.showLoadingView
import com.zaz.translate.log.log
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext

class MediaProjectionService : Service() {

    companion object {
        /**
         * Built on first access, so the thread named media is created only once something reads
         * this dispatcher.
         */
        val singleThreadContext: ExecutorCoroutineDispatcher by lazy {
            newSingleThreadContext("media")
        }
        /**
         * Set to true by startProjection and back to false by stopMediaProjection; only this class
         * can write it.
         */
        var isRecording = false
            private set
    }

    private val mediaProjectionManager: MediaProjectionManager by lazy {
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }
    /**
     * The handler thread starts on first use, and onDestroy quits its looper.
     */
    private val projectionHandler: Handler by lazy {
        val thread = HandlerThread("projection_handler")
        thread.start()
        Handler(thread.looper)
    }
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * These fields are filled by startProjection and nulled together by stopMediaProjection.
     */
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * Holds the last recognised Text, so later taps can reuse it without a new capture.
     */
    private var currentText: Text? = null

    /**
     * Each bind gets a new binder that holds the bind intent.
     */
    override fun onBind(intent: Intent): IBinder {
        return MediaProjectionBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // Android requires a foreground service while a media projection is in use, so this runs
        // before any command arrives.
        startForeground(NOTIFICATION_ID, createNotification())
    }

    private fun createNotification(): Notification {
        val id = "media_projection_channel_id"
        val notification =
            NotificationCompat.Builder(applicationContext, id)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .build()
        // IMPORTANCE_NONE keeps the channel silent and hidden.
        val channel =
            NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_NONE)
                .setName("media_projection_channel_name")
                .setDescription("media projection").build()
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.createNotificationChannel(channel)
        return notification
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing, and START_NOT_STICKY stops the system
        // from recreating the service after it is killed.
        when (intent?.action) {
            ACTION_START_MEDIA_PROJECTION -> {
                // Posting keeps projection and display setup off the main thread. Without the data
                // extra no projection starts, and a missing result code reads as 0.
                projectionHandler.post {
                    val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
                    val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
                    if (data != null) {
                        startProjection(resultCode, data)
                    }
                }
            }

            ACTION_DETECT_TEXT_START -> {

            }

            ACTION_DETECT_TEXT_STOP -> {
                // With the cache cleared, the next detectText call recognises a fresh frame.
                currentText = null
            }

            ACTION_CAPTURE_SNAPSHOT -> {
                projectionHandler.post {
                    // acquireLatestImage returns null when no new frame is waiting, and then no
                    // overlay is shown.
                    imageReader?.acquireLatestImage()?.let { parserText(it) }
                }
            }

            ACTION_REMOVE_OVERLAY -> {
                mainHandler.post {
                    removeOverlayView()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopMediaProjection()
        // quitSafely still runs messages already posted, so the teardown posted just before it
        // runs before the thread ends.
        projectionHandler.looper.quitSafely()
        super.onDestroy()
    }

    private fun stopMediaProjection() {
        projectionHandler.post {
            // This is the same monitor as the @Synchronized detectText, so teardown waits for a
            // detection in progress.
            synchronized(this) {
                virtualDisplay?.release()
                // The callback is unregistered before stop(), so onStop does not call
                // stopMediaProjection again.
                mediaProjection?.unregisterCallback(mediaProjectionCallback)
                mediaProjection?.stop()
                imageReader?.close()
                virtualDisplay = null
                mediaProjection = null
                imageReader = null
                currentText = null
            }
        }
        // These run at once on the caller's thread, before the posted teardown has run.
        isRecording = false
        currentText = null
    }

    @SuppressLint("WrongConstant")
    private fun createVirtualDisplay() {
        val outMetrics = DisplayMetrics()
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // getRealMetrics includes the system bars. For example, a 1080x2400 screen gives a reader
        // of the same size, about 10.4 MB per RGBA frame.
        windowManager.defaultDisplay.getRealMetrics(outMetrics)
        val width = outMetrics.widthPixels
        val height = outMetrics.heightPixels
        // maxImages is 1, so only one frame can be acquired at a time.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "record_screen",
            width,
            height,
            Resources.getSystem().displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
            imageReader?.surface,
            null,
            projectionHandler
        )
        imageReader?.setOnImageAvailableListener(
            onImageAvailableListener,
            projectionHandler
        )
    }

    private fun startProjection(resultCode: Int, data: Intent) {
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
        // The callback goes on projectionHandler, so onStop and the teardown run on the projection
        // thread.
        mediaProjection?.registerCallback(mediaProjectionCallback, projectionHandler)
        createVirtualDisplay()
        isRecording = true
    }

    inner class MediaProjectionBinder(val intent: Intent) : Binder() {
        fun detectText(x: Int, y: Int): Text.TextBlock? {
            return this@MediaProjectionService.detectText(x, y)
        }
    }

    /**
     * Text recognised earlier is reused while it is cached. Otherwise the latest frame is
     * recognised and the result cached for later taps. The lock keeps the teardown out meanwhile.
     */
    @Synchronized
    private fun detectText(x: Int, y: Int): Text.TextBlock? {
        return if (currentText != null) {
            currentText?.let { findBlock(it, x, y) }
        } else {
            // Runs on the calling binder thread. If no frame is waiting, captureSnapshot returns
            // null and so does the whole call.
            captureSnapshot(imageReader)?.let { detectText(it, x, y) }
        }
    }

    private fun parserText(image: Image) {
        // processImage runs on the projection thread while the loading view is shown, and the
        // overlay is built from its result on the main thread.
        mainHandler.post { showLoadingView() }
        val text = processImage(this, image)
        mainHandler.post {
            hideLoadingView()
            generateOverlayView(text)
        }
    }

    private fun detectText(image: Image, x: Int, y: Int): Text.TextBlock? {
        val text = processImage(this, image)
        // The whole recognised Text is cached, not only the block found, so taps at other points
        // reuse it through findBlock.
        currentText = text
        val textBlock = findBlock(text, x, y)
        println("textBlock===" + textBlock?.text)
        log(msg = "${textBlock?.text}")
        return textBlock
    }

    private fun captureSnapshot(imageReader: ImageReader?): Image? {
        return imageReader?.acquireLatestImage()
    }

    // Frames are pulled on demand with acquireLatestImage, so nothing happens here.
    private val onImageAvailableListener: ImageReader.OnImageAvailableListener =
        ImageReader.OnImageAvailableListener {

        }

    private val mediaProjectionCallback = object : MediaProjection.Callback() {
        // The system calls this when the projection ends outside this service, and the service
        // then tears down its capture state.
        override fun onStop() {
            super.onStop()
            println("MediaProjection#Stop")
            stopMediaProjection()
        }
    }
}

private const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"

const val ACTION_DETECT_TEXT_START = "action_detect_text_start"
const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"

private const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"

private const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"

private const val EXTRA_RESULT_CODE = "result_code"

private const val EXTRA_DATA = "data"

private const val NOTIFICATION_ID = 100

const val EXTRA_X = "position_x"
const val EXTRA_Y = "position_y"

/**
 * resultCode and data come from the screen capture permission result. setPackage keeps the intent
 * inside this app.
 */
fun Context.startMediaProjectionService(resultCode: Int, data: Intent) {
    val intent = Intent(this, MediaProjectionService::class.java)
    intent.action = ACTION_START_MEDIA_PROJECTION
    intent.putExtra(EXTRA_DATA, data)
    intent.putExtra(EXTRA_RESULT_CODE, resultCode)
    intent.setPackage(packageName)
    startService(intent)
}

/**
 * stopService ends the service, and onDestroy then releases the projection.
 */
fun Context.stopMediaProjectionService(resultCode: Int, data: Intent) {
    stopService(
        Intent(this, MediaProjectionService::class.java)
    )
}

/**
 * The service turns the latest frame into an overlay, or does nothing if no frame is waiting.
 */
fun Context.startCaptureSnapshot() {
    val intent = Intent(this, MediaProjectionService::class.java)
    intent.action = ACTION_CAPTURE_SNAPSHOT
    intent.setPackage(packageName)
    startService(intent)
}

fun Context.startRemoveOverlay() {
    val intent = Intent(this, MediaProjectionService::class.java)
    intent.action = ACTION_REMOVE_OVERLAY
    intent.setPackage(packageName)
    startService(intent)
}

/**
 * This clears the cached text, so the next tap recognises a new frame.
 */
fun Context.stopDetectText() {
    val intent = Intent(this, MediaProjectionService::class.java)
    intent.action = ACTION_DETECT_TEXT_STOP
    intent.setPackage(packageName)
    startService(intent)
}
