/*
 * Runs license plate recognition on raw image bytes within
 * LICENSE_PLATE_RECOGNITION_TIMEOUT_MILLIS and turns the plate scanner's own result types into the
 * shared ScannerResult. The public ScannerStrategy entry point wraps a private overload, which
 * calls the injected LicensePlateScanner and maps its errors and success value.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.Constants
import com.lanrilio.maxmobilescanner.shared.LicensePlateScanner
import com.lanrilio.maxmobilescanner.shared.LicensePlateScannerError
import com.lanrilio.maxmobilescanner.shared.LicensePlateScannerResult
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.runTimeout

public open class LicensePlateStrategy(
    private val licensePlateScanner: LicensePlateScanner
) : ScannerStrategy {

    /**
     * rotationDegrees is ignored, because the bytes go to the plate scanner unchanged with no
     * InputImage conversion. Any Exception that escapes the timed block becomes an error result
     * and is not rethrown.
     */
    override fun processImage(
        imageData: ByteArray,
        rotationDegrees: Int
    ): ScannerResult {
        return try {
            runTimeout(Constants.LICENSE_PLATE_RECOGNITION_TIMEOUT_MILLIS) {
                processImage(imageData)
            }
        } catch (e: Exception) {
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
        }
    }

    private fun processImage(imageData: ByteArray): ScannerResult {
        return when (val result = licensePlateScanner.processImage(imageData)) {
            is LicensePlateScannerResult.Error ->
                ScannerResult.Error(
                    value = when (result.error) {
                        LicensePlateScannerError.NO_PLATES_DETECTED ->
                            ScannerError.NoPlatesDetected

                        LicensePlateScannerError.WRONG_INPUT ->
                            ScannerError.WrongInput
                    }
                )

            is LicensePlateScannerResult.Success ->
                ScannerResult.LicensePlate(result.value)
        }
    }
}
