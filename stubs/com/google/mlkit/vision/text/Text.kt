// Stand-in for ML Kit's recognized Text: ML Kit's text recognizer is an Android-native library
// that cannot load on the JVM, so stubs/ fills these from Debian's tesseract-ocr.
package com.google.mlkit.vision.text

import android.graphics.Rect

/**
 * Blocks of lines of elements (words), each box in pixels of the upright picture.
 */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    /** confidence is a fraction, from 0 to 1. */
    class Line(val text: String, val boundingBox: Rect?, val confidence: Float, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?)
}
