/*
 * Holds recognition timeouts in milliseconds for each scan type. It also holds the license plate
 * confidence threshold and country code.
 */
package com.lanrilio.maxmobilescanner.shared

object Constants {
    const val BARCODE_RECOGNITION_TIMEOUT_MILLIS = 1000L
    const val VIN_RECOGNITION_TIMEOUT_MILLIS = 2000L
    const val LICENSE_PLATE_RECOGNITION_TIMEOUT_MILLIS = 3000L
    const val LICENSE_PLATE_MIN_CONFIDENCE = 0.80
    const val LICENSE_PLATE_COUNTRY = "us"
}
