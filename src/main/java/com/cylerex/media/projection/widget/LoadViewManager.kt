/*
 * Draws floating system-overlay windows: one translated label per recognized text block, placed at
 * that block's bounding box, and one full-screen loading view with a looping vertical sweep
 * animation. Overlay views are collected in a shared set so that removeOverlayView can detach them
 * all and empty the set. The loading view and its animator are held in file-level variables.
 * showLoadingView adds the view only when it has no parent. hideLoadingView cancels the animator
 * and detaches the view, while markHideLoadingView defers hiding to the animation's next repeat.
 */
package com.cylerex.media.projection.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.google.mlkit.vision.text.Text
import com.cylerex.media.projection.R
import com.cylerex.media.projection.translation

/**
 * Holds the one loading view between calls so that show, hide and mark all act on the same
 * instance until clear() drops it.
 */
@SuppressLint("StaticFieldLeak")
private var cacheLoadView: View? = null

/**
 * Kept so that hideLoadingView can cancel the animator that showLoadingView started.
 */
private var loadAnimator: Animator? = null

// Loading view is inflated once and cached until clear() is called
private val Context.loadView: View
    get() {
        // The Material theme wrapper is built on every access, but it is only used when no view is
        // cached yet.
        val context = ContextThemeWrapper(this, R.style.Theme_MaterialComponents)
        return cacheLoadView ?: LayoutInflater.from(context)
            .inflate(R.layout.mp_layout_loading, null)
            .also { cacheLoadView = it }
    }

/**
 * Tracks every overlay added by either generateOverlayView overload until removeOverlayView
 * empties it.
 */
private val viewSet by lazy {
    hashSetOf<View>()
}

fun Context.generateOverlayView(text: Text) {
    for (textBlock in text.textBlocks) {
        // Blocks without a bounding box yield null and are skipped.
        val overlayView = createOverlayView(this, textBlock) ?: continue
        viewSet.add(overlayView)
    }
}

fun Context.generateOverlayView(textBlock: Text.TextBlock) {
    val view = createOverlayView(this, textBlock)
    if (view != null) {
        viewSet.add(view)
    }
}

private fun createOverlayView(
    context: Context,
    textBlock: Text.TextBlock,
): View? {
    // A block with no box has no position, so nothing is inflated or added.
    val boundingBox = textBlock.boundingBox ?: return null
    val overlayView = LayoutInflater.from(context).inflate(R.layout.mp_overlay_view, null)
    overlayView.findViewById<TextView>(R.id.tv_text).text =
        textBlock.text.translation(targetLanguage = "zh")
    val windowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    System.out.println("boundingBox==" + boundingBox + "  " + textBlock.text)
    val params = getOverlayParams()

    // With START or TOP gravity, x and y are offsets from the top-left corner. A box with left 40,
    // top 120 and size 200x50 gives a 200x50 window at (40,120).
    params.gravity = Gravity.START or Gravity.TOP

    params.x = boundingBox.left
    params.y = boundingBox.top

    params.width = boundingBox.width()
    params.height = boundingBox.height()


    // A failed addView is only logged; the view is still returned and tracked in viewSet.
    try {
        windowManager.addView(overlayView, params)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return overlayView
}

fun Context.removeOverlayView() {
    val windowManager =
        getSystemService(Context.WINDOW_SERVICE) as WindowManager
    for (view in viewSet) {
        try {
            // Only views that appear attached reach removeViewImmediate, so views whose addView
            // failed are passed over.
            if (view.isAttachedToWindow || view.parent != null || view.isShown) {
                windowManager.removeViewImmediate(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // The set is emptied even if some removals threw.
    viewSet.clear()
}

//Load View
fun Context.showLoadingView() {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val params = WindowManager.LayoutParams(
        type,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT
    )
    params.x = 0
    params.y = 0
    try {
        // A second call while the view is showing does nothing, so no second animator is started.
        if (loadView.parent == null) {
            wm.addView(loadView, params)
            val animationView = loadView.findViewById<View>(R.id.mp_animation_view)
            val screenHeight = applicationContext.resources.displayMetrics.heightPixels.toFloat()
            val animator =
                ObjectAnimator.ofFloat(animationView, "translationY", -400f, screenHeight)
            animator.repeatMode = ValueAnimator.RESTART //重新开始
            animator.repeatCount = ValueAnimator.INFINITE //INFINITE 无限循环
            animator.duration = 2000L
            animator.interpolator = LinearInterpolator()
            animator.start()
            loadAnimator = animator
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                // At each loop boundary, the tag set by markHideLoadingView is checked, so a
                // marked view is removed after the current sweep ends rather than mid-sweep.
                override fun onAnimationRepeat(animation: Animator?) {
                    val tag = loadView.getTag(R.id.mp_animation_view)
                    if (tag != null) {
                        hideLoadingView()
                    }

                }

            })
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // If adding or animating fails, the partial state is undone so that a later show can start
        // fresh.
        hideLoadingView()
    }

}

fun Context.hideLoadingView() {
    try {
        // The mark is cleared first; otherwise the next show would hide itself at its first
        // repeat.
        loadView.setTag(R.id.mp_animation_view, null)
        loadAnimator?.cancel()
        loadAnimator = null
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (loadView.parent != null) {
            wm.removeViewImmediate(loadView)
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/**
 * Only sets the mark; the actual removal happens in the animator's repeat callback.
 */
fun Context.markHideLoadingView() {
    try {
        loadView.setTag(R.id.mp_animation_view, "mark")

    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun getOverlayParams(): WindowManager.LayoutParams {
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
    }
    // Unlike the loading view's params, these also use NOT_FOCUSABLE, so the labels never take key
    // focus.
    val params = WindowManager.LayoutParams(
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On R and later, ALWAYS overrides the SHORT_EDGES mode set just above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    return params
}

fun Context.clear() {
    // Only the cached reference is dropped; the next access to loadView inflates a new view.
    cacheLoadView = null

}
