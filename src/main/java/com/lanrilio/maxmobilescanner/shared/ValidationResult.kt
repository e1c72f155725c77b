/*
 * Reports a validation outcome as success or an error carrying an extra-digit count.
 */
package com.lanrilio.maxmobilescanner.shared

sealed class ValidationResult{
    object Success: ValidationResult()
    data class Error(val extraDigits: Int): ValidationResult()
}
