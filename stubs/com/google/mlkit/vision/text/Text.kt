// Stand-in for ML Kit's recognised Text, which Maven Central does not serve: the members the
// library reads, its blocks with their text and bounding box in the frame's pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?)
}
