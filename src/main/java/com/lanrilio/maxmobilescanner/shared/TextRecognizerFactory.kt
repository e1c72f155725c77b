/*
 * Creates a new AndroidTextRecognizer on every call and returns it as the TextRecognizer.
 */
package com.lanrilio.maxmobilescanner.shared

object TextRecognizerFactory {
  fun create(): TextRecognizer {
    return AndroidTextRecognizer()
  }
}
