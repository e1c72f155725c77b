/*
 * Decodes the barcodes found in one image and returns them as a list.
 */
package com.lanrilio.maxmobilescanner.shared

interface BarcodeScanner {
    fun processImage(inputImage: InputImage): List<Barcode>
}
