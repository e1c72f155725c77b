/*
 * Reads license plates from raw image bytes and returns one result object.
 */
package com.lanrilio.maxmobilescanner.shared

interface LicensePlateScanner {

    fun processImage(imageData: ByteArray): LicensePlateScannerResult

}
