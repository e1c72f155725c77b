/*
 * Two failure kinds: no plate found in the image, or unusable input.
 */
package com.lanrilio.maxmobilescanner.shared

enum class LicensePlateScannerError {
    NO_PLATES_DETECTED,
    WRONG_INPUT
}
