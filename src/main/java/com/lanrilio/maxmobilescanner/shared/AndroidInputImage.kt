/*
 * Pairs an ML Kit image with the rotation, in degrees, of its source data.
 */
package com.lanrilio.maxmobilescanner.shared

internal data class AndroidInputImage(val value: com.google.mlkit.vision.common.InputImage, val originalDegrees: Int) : InputImage
