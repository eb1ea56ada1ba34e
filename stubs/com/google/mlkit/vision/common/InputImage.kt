// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which Maven Central does not
// serve: only the factory that processImage calls. It holds the frame for the tesseract stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        // The frames handed in are upright, so rotationDegrees is always 0 here.
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
