/*
 * Holds one license plate scan outcome: either the recognized text value or a
 * LicensePlateScannerError.
 */
package com.lanrilio.maxmobilescanner.shared

sealed class LicensePlateScannerResult {
  data class Success(val value: String) : LicensePlateScannerResult()
  data class Error(val error: LicensePlateScannerError) : LicensePlateScannerResult()
}
