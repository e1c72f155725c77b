/*
 * Recognizes text in an InputImage and returns the VisionText directly; the extensions below
 * flatten it into all lines or all elements, in block order.
 */
package com.lanrilio.maxmobilescanner.shared

interface TextRecognizer {
  fun processImage(inputImage: InputImage): VisionText
}

val VisionText.elements
    get() = blocks.flatMap { it.lines.flatMap { line -> line.elements } }

val VisionText.lines
    get() = blocks.flatMap { it.lines }
