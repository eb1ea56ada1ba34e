package com.cylerex.media.projection

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

// One recogniser serves every frame, instead of a new client per frame.
private val recognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

/**
 * Recognises the text of one RGBA_8888 frame. It blocks, so it must not run on the main thread.
 * The image is closed afterwards, since the reader holds only one image at a time.
 */
fun processImage(context: Context, image: Image): Text {
    try {
        val plane = image.planes[0]
        // A row may be padded past the image's width, so the bitmap takes the row's width first.
        val padded = Bitmap.createBitmap(
            plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888
        )
        padded.copyPixelsFromBuffer(plane.buffer)
        val bitmap = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        return Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
    } finally {
        image.close()
    }
}

/** The block whose bounding box holds the point (x, y), or null. */
fun findBlock(text: Text, x: Int, y: Int): Text.TextBlock? =
    text.textBlocks.firstOrNull { it.boundingBox?.contains(x, y) == true }
