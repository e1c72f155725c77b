// Stand-in for ML Kit's InputImage: ML Kit's detectors are Android-native libraries that cannot
// load on the JVM, so this folder (stubs/) replaces the members that the scanner calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * A bitmap and the clockwise turn, in degrees, that makes it upright.
 */
class InputImage private constructor(private val bitmap: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    /** The picture turned upright, as the detectors read it. */
    internal fun upright(): Bitmap =
        if (rotationDegrees == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, width, height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
