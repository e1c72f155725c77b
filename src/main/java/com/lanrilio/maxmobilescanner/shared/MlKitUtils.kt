/*
 * Turns raw image bytes, with their current and target rotation in degrees, into an InputImage
 * ready for text recognition.
 */
package com.lanrilio.maxmobilescanner.shared

interface MlKitUtils {
  fun convertToInputImage(
    imageData: ByteArray,
    imageRotationDegrees: Int,
    targetRotationDegrees: Int
  ): InputImage
}
