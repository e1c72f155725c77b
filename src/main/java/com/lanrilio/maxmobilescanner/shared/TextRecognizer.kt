package com.lanrilio.maxmobilescanner.shared

interface TextRecognizer {
  /**
   * Synchronous: returns the recognized text directly rather than through a callback.
   */
  fun processImage(inputImage: InputImage): VisionText
}
