/*
 * Checks a VIN string and reports the outcome; VIN_LENGTH gives the expected seventeen characters.
 */
package com.lanrilio.maxmobilescanner.shared

interface IVinValidator {
    companion object {
        const val VIN_LENGTH = 17
    }
    fun validate(vin: String): ValidationResult
}
