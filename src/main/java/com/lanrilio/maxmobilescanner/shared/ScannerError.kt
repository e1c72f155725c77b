/*
 * Lists the scanner failure kinds as a serializable sealed hierarchy whose SerialName values
 * become the type tags in encoded output.
 */
package com.lanrilio.maxmobilescanner.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ScannerError {
  @Serializable @SerialName("noPlatesDetected") object NoPlatesDetected : ScannerError

  /**
   * This is the only failure that carries data: the rejected value and an extraDigits count.
   */
  @Serializable
  @SerialName("invalidVin")
  data class InvalidVin(val value: String, val extraDigits: Int) : ScannerError

  @Serializable @SerialName("invalidBarcodeType") object InvalidBarcodeType : ScannerError
  @Serializable @SerialName("noBarcodesDetected") object NoBarcodesDetected : ScannerError
  @Serializable @SerialName("wrongInput") object WrongInput : ScannerError
}
