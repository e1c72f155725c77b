/*
 * Turns raw image bytes into a generic barcode result: the public processImage converts the bytes
 * to an InputImage inside a timeout and passes it to the private overload, which keeps only the
 * first detected barcode.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.BarcodeScanner
import com.lanrilio.maxmobilescanner.shared.Constants
import com.lanrilio.maxmobilescanner.shared.InputImage
import com.lanrilio.maxmobilescanner.shared.MlKitUtils
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.runTimeout

internal open class BarcodeScannerStrategy(
        private val barcodeScanner: BarcodeScanner,
        private val mlKitUtils: MlKitUtils
) : ScannerStrategy {
    override fun processImage(
            imageData: ByteArray,
            rotationDegrees: Int
    ): ScannerResult {
        return try {
            runTimeout(Constants.BARCODE_RECOGNITION_TIMEOUT_MILLIS) {
                // The same rotationDegrees value is passed for both of the converter's rotation
                // arguments.
                val inputImage = mlKitUtils.convertToInputImage(imageData, rotationDegrees, rotationDegrees)
                processImage(image = inputImage)
            }
        } catch (e: Exception) {
            // Any exception from conversion, scanning or runTimeout is reported as
            // NoBarcodesDetected, so such failures look the same as an empty scan.
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
        }
    }

    private fun processImage(image: InputImage): ScannerResult {
        val barcodes = barcodeScanner.processImage(image)

        // Further barcodes are ignored, and an empty list gives the error below.
        val barcode = barcodes.firstOrNull()

        return if (barcode != null) {
            ScannerResult.Barcode.Other(
                    rawValue = barcode.rawValue,
                    format = barcode.format
            )
        } else {
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
        }
    }
}
