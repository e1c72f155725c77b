/*
 * Runs ML Kit Latin text recognition on an Android image and converts its nested blocks, lines and
 * elements into VisionText, with every bounding box scaled to fractions of the image. processImage
 * blocks the calling thread with runBlocking until the suspended recognize call is resumed by one
 * of the ML Kit task listeners. Each box goes through toPercentRect, which divides by the upright
 * image size and then rotates by the gap between originalDegrees and the image's rotationDegrees.
 * Failure and cancellation both resume with an empty VisionText, so recognition problems reach
 * callers as empty text rather than exceptions.
 */
package com.lanrilio.maxmobilescanner.shared

import android.graphics.Rect
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class AndroidTextRecognizer: TextRecognizer {

    /**
     * One recognizer client with default Latin options is created per instance and reused by every
     * processImage call.
     */
    private val recognizer = TextRecognition.getClient(
        TextRecognizerOptions.DEFAULT_OPTIONS
    )

    /**
     * Blocks the calling thread until one of the task listeners resumes the coroutine.
     */
    override fun processImage(inputImage: InputImage): VisionText {
        return runBlocking {
            recognize(inputImage)
        }
    }

    private suspend fun recognize(inputImage: InputImage): VisionText {
        // Unchecked cast: any other InputImage implementation throws ClassCastException here.
        val image = inputImage as AndroidInputImage

        // Bridges the ML Kit task callbacks into the coroutine; whichever of success, failure or
        // cancel fires resumes it.
        return suspendCancellableCoroutine<VisionText> { continuation ->
            recognizer.process(image.value)
                .addOnSuccessListener { visionText ->
                    continuation.resume(
                        VisionText(
                            text = visionText.text,
                            blocks = visionText.textBlocks.map { block ->
                                VisionText.Block(
                                    text = block.text,
                                    boundingBox = block.boundingBox?.toPercentRect(image),
                                    lines = block.lines.map { line ->
                                        VisionText.Line(
                                            text = line.text,
                                            boundingBox = line.boundingBox?.toPercentRect(image),
                                            elements = line.elements.map { element ->
                                                VisionText.Element(
                                                    text = element.text,
                                                    boundingBox = element.boundingBox?.toPercentRect(
                                                        image
                                                    )
                                                )
                                            }
                                        )
                                    }
                                )
                            }
                        )
                    )
                }.addOnFailureListener {
                    // Failures yield an empty result instead of an exception
                    continuation.resume(
                        VisionText(
                            text = "",
                            blocks = emptyList()
                        )
                    )
                }.addOnCanceledListener {
                    // Cancellation is handled the same way as failure and yields the same empty
                    // result.
                    continuation.resume(
                        VisionText(
                            text = "",
                            blocks = emptyList()
                        )
                    )
                }
        }
    }

    /**
     * Converts pixel coordinates into fractions of the upright image. Example: width 1000, height
     * 500 and rotationDegrees 90 give imageWidth 500 and imageHeight 1000, so left 100 becomes 0.2
     * and top 200 becomes 0.2.
     */
    internal fun Rect.toPercentRect(inputImage: AndroidInputImage): ScannerResult.Rect {
        // At 90 or 270 degrees the boxes are measured on the rotated image, so the stored width
        // and height swap roles.
        val imageWidth = when (inputImage.value.rotationDegrees) {
            ORIENTATION_LANDSCAPE, ORIENTATION_LANDSCAPE_REVERSE -> inputImage.value.height.toFloat()
            else -> inputImage.value.width.toFloat()
        }
        val imageHeight = when (inputImage.value.rotationDegrees) {
            ORIENTATION_LANDSCAPE, ORIENTATION_LANDSCAPE_REVERSE -> inputImage.value.width.toFloat()
            else -> inputImage.value.height.toFloat()
        }
        val legacyRect = ScannerResult.Rect(left / imageWidth,
            top / imageHeight,
            right / imageWidth,
            bottom / imageHeight)

        // Example: originalDegrees 90 with rotationDegrees 0 rotates the normalized rect by 90.
        val newRotation = inputImage.originalDegrees - inputImage.value.rotationDegrees
        return legacyRect.rotate(newRotation)
    }

    companion object {
        /**
         * Only these two rotation values swap width and height in toPercentRect.
         */
        const val ORIENTATION_LANDSCAPE = 90
        const val ORIENTATION_LANDSCAPE_REVERSE = 270
    }

}
