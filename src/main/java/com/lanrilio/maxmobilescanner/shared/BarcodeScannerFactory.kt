/*
 * Every call builds a new AndroidBarcodeScanner with the given formats.
 */
package com.lanrilio.maxmobilescanner.shared

object BarcodeScannerFactory {
    fun create(formats: List<BarcodeFormat>): BarcodeScanner {
        return AndroidBarcodeScanner(formats)
    }
}
