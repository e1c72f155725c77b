/*
 * Reads a VIN from the first barcode in an image frame. The bytes are converted to an InputImage
 * and decoded under BARCODE_RECOGNITION_TIMEOUT_MILLIS, then cleaned up by barcodeVinProcessing
 * and checked by the injected IVinValidator. Success yields a Barcode.Vin that holds the cleaned
 * VIN along with the barcode's raw value and format. Every failure becomes a ScannerResult.Error.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.BarcodeScanner
import com.lanrilio.maxmobilescanner.shared.Constants
import com.lanrilio.maxmobilescanner.shared.IVinValidator
import com.lanrilio.maxmobilescanner.shared.InputImage
import com.lanrilio.maxmobilescanner.shared.MlKitUtils
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.ValidationResult
import com.lanrilio.maxmobilescanner.shared.runTimeout

/**
 * Strategy for scanning VINs from barcodes in images.
 */
public open class VinBarcodeScannerStrategy(
    private val barcodeScanner: BarcodeScanner,
    private val mlKitUtils: MlKitUtils,
    private val vinValidator: IVinValidator
) : ScannerStrategy {

    /**
     * An Exception thrown during conversion, decoding or the timed block is reported as
     * NoBarcodesDetected and is not rethrown.
     */
    override fun processImage(
        imageData: ByteArray,
        rotationDegrees: Int
    ): ScannerResult {
        return try {
            runTimeout(timeMillis = Constants.BARCODE_RECOGNITION_TIMEOUT_MILLIS) {
                processImage(mlKitUtils.convertToInputImage(
                    imageData,
                    rotationDegrees,
                    rotationDegrees
                ))
            }
        } catch (e: Exception) {
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
        }
    }

    private fun processImage(inputImage: InputImage): ScannerResult {
        // Detect and decode all barcodes in the image
        val detectedBarcodes = barcodeScanner.processImage(inputImage)

        // Take the first detected barcode
        val vinBarcode = detectedBarcodes.firstOrNull()

        if (vinBarcode != null) {
            // A barcode with no raw value cannot yield a VIN, so it is reported as
            // InvalidBarcodeType together with its format.
            val rawValue = vinBarcode.rawValue
                ?: return ScannerResult.Error(
                    rawValue = vinBarcode.rawValue,
                    format = vinBarcode.format,
                    value = ScannerError.InvalidBarcodeType
                )
            val vin = barcodeVinProcessing(rawValue)
            // The cleaned string is what gets validated. Both results therefore carry the cleaned
            // VIN, while rawValue keeps the barcode's text unchanged.
            val validationResult = vinValidator.validate(vin)
            
            return when (validationResult) {
                is ValidationResult.Success -> ScannerResult.Barcode.Vin(
                    rawValue = vinBarcode.rawValue,
                    format = vinBarcode.format,
                    value = vin
                )
                is ValidationResult.Error -> ScannerResult.Error(
                    rawValue = vinBarcode.rawValue,
                    format = vinBarcode.format,
                    value = ScannerError.InvalidVin(
                        value = vin,
                        extraDigits = validationResult.extraDigits
                    )
                )
            }
        }

        return ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
    }

    // Cleans up an over-long raw value and tries to cut a valid 17-character VIN out of it
    private fun barcodeVinProcessing(vin: String): String {
        // Each step runs only while the string is still longer than VIN_LENGTH. Values of that
        // length or shorter are only uppercased.
        return vin
            .uppercase()
            .let {
                if (it.length > IVinValidator.VIN_LENGTH) {
                    // When line breaks are present, only they are removed and other punctuation
                    // stays. Otherwise every non-alphanumeric character is stripped. With
                    // VIN_LENGTH 17, "1hgcm82633a004352\n" (18 characters) is uppercased and loses
                    // its newline, leaving 17 characters.
                    if (it.contains("\n")) {
                        it.replace("\n", "")
                    } else {
                        it.replace("[^A-Za-z0-9]".toRegex(), "")
                    }
                } else { it }
            }
            .let {
                if (it.length > IVinValidator.VIN_LENGTH) {
                    // Drops one leading 'I'. Uppercasing runs first, so a leading 'i' is dropped
                    // too. An 18-character value that starts with 'I' becomes the 17 characters
                    // after it.
                    if (it[0] == 'I') {
                        it.substring(1)
                    } else it
                } else it
            }
            .let {
                if (it.length > IVinValidator.VIN_LENGTH) {
                    // The first VIN_LENGTH characters win if they validate, and the last
                    // VIN_LENGTH characters are tried next. If neither validates, the whole
                    // over-long string is returned as it is.
                    val vin17lastDigits = it.substring(it.length - IVinValidator.VIN_LENGTH)
                    val vin17firstDigits = it.substring(0, IVinValidator.VIN_LENGTH)
                    if (vinValidator.validate(vin17firstDigits) is ValidationResult.Success) {
                        vin17firstDigits
                    } else if (vinValidator.validate(vin17lastDigits) is ValidationResult.Success) {
                        vin17lastDigits
                    } else it
                } else it
            }
    }
}
