/*
 * Shows a list of items, received as an Intent extra, as rounded boxes drawn at each item's screen
 * rectangle, each holding auto-sized translated text. The list goes into a view model's LiveData,
 * and the Compose screen reads it from there. A tap anywhere sends an exit broadcast limited to
 * this app's package and then finishes. A finish broadcast received while the screen is open
 * closes it without sending that exit broadcast. The receiver is registered in onCreate and
 * unregistered in onDestroy, so those two calls must stay paired.
 */
package com.cylerex.media.projection.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import com.cylerex.media.projection.R
import com.cylerex.media.projection.ui.ui.theme.HiOverlayTheme
import com.cylerex.media.projection.ui.ui.theme.overlayViewBackground

private const val EXTRA_NODES: String = "nodes"

private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

const val BROADCAST_ACTION_FLOATING_FINISH_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"


/**
 * The list travels as a Serializable extra. FLAG_ACTIVITY_NEW_TASK lets this be called from a
 * non-activity context such as a service.
 */
fun Context.startMultiTranslateActivity(nodes: ArrayList<MultiViewItem>) {
    val intent = Intent(this, MultiTranslateActivity::class.java)
    intent.putExtra(EXTRA_NODES, nodes)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * Shows the translated items over what lies beneath. A tap tells the app through
 * BROADCAST_ACTION_FLOATING_EXIT_MULTI and exits; BROADCAST_ACTION_FLOATING_FINISH_MULTI closes it.
 */
class MultiTranslateActivity : ComponentActivity() {

    /**
     * Closes the screen from outside, without sending the exit broadcast.
     */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RECEIVER_NOT_EXPORTED means only this app can trigger the finish broadcast.
        ContextCompat.registerReceiver(
            this,
            finishReceiver,
            IntentFilter(BROADCAST_ACTION_FLOATING_FINISH_MULTI),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val viewModel = ViewModelProvider(this)[MultiViewModel::class.java]
        // The safe cast gives null when the extra is missing or of another type, and the screen
        // then draws no items.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        viewModel.multiItems.value = intent.getSerializableExtra(EXTRA_NODES) as? ArrayList<MultiViewItem>
        setContent {
            HiOverlayTheme {
                MultiTranslateScreen(viewModel) {
                    // setPackage keeps the exit broadcast inside this app, and finish removes the
                    // screen right after.
                    sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_EXIT_MULTI).setPackage(packageName))
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        unregisterReceiver(finishReceiver)
        super.onDestroy()
    }
}


@Composable
fun MultiTranslateScreen(viewModel: MultiViewModel,onBoxClick: () -> Unit) {

    Box(modifier = Modifier
        .fillMaxSize()
        .clickable { onBoxClick() },
        contentAlignment = Alignment.TopStart){

        // A failed item shows "error", while a successful item must carry a non-null translation.
        viewModel.multiItems.observeAsState().value?.forEach { item->
            CreateWidget(item.rect,if (item.isSuccess) item.translation!! else "error")
        }
    }
}

@Composable
fun CreateWidget(rect: Rect, text:String) {
    val density = LocalDensity.current
    // The Rect is in pixels but the modifiers take dp. At density 2.0, for example, a left of 100
    // px becomes 50 dp.
    val xDp = with(density) { rect.left.toDp() }
    val yDp = with(density) { rect.top.toDp() }
    val widthDp = with(density) { rect.width().toDp() }
    val heightDp = with(density) { rect.height().toDp() }

    println("text===${text}  x==${xDp}" + "  y==$yDp" + ",width=" + "$widthDp" + "  height=" + "$heightDp")

    // Padding comes before width and height, so it offsets the box from the parent's top-left
    // corner instead of shrinking it. All boxes are stacked in the same TopStart parent.
    Box(
        modifier = Modifier
            .padding(start = xDp, top = yDp)
            .width(widthDp)
            .height(heightDp)
            .background(MaterialTheme.colors.overlayViewBackground,
                RoundedCornerShape(4.5.dp)),
        contentAlignment = Alignment.Center
    ) {
        AutoSizeTextView(text)
    }
}



@Composable
fun AutoSizeTextView(text: String) {
    val context = LocalContext.current
    AndroidView(
        factory = {
            AppCompatTextView(context).apply {
                // The text shrinks in 1 sp steps from 14 sp down to 5 sp to fit the box. The unit
                // is passed separately, so only each number matters.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this,
                    5.sp.value.toInt(),
                    14.sp.value.toInt(),
                    1.sp.value.toInt(),
                    TypedValue.COMPLEX_UNIT_SP
                )
                setText(text)
                gravity = Gravity.CENTER
                setTextColor(resources.getColor(R.color.mp_translation_color))
            }
        },
        update = {
        }
    )
}

/**
 * Wraps an empty theme and draws nothing.
 */
@Composable
fun DefaultPreview2() {
    HiOverlayTheme {

    }
}
