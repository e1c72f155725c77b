/*
 * Wraps an ML Kit barcode client behind the shared BarcodeScanner interface. The constructor maps
 * the requested shared formats to ML Kit constants and builds one client. processImage then blocks
 * the calling thread while recognize suspends on the client's asynchronous task. Each detected
 * barcode is converted back to the shared Barcode type through AndroidMlKitUtils.
 */
package com.lanrilio.maxmobilescanner.shared

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class AndroidBarcodeScanner(formats: List<BarcodeFormat>) : BarcodeScanner {

    private var barcodeScanner: com.google.mlkit.vision.barcode.BarcodeScanner? = null

    init {
        val opts = BarcodeScannerOptions.Builder()
        val mlKitFormats = formats.map { AndroidMlKitUtils.formatToMlKit(it) }
        if (mlKitFormats.isNotEmpty()) {
            // setBarcodeFormats takes a first format plus varargs, so the list is split; for
            // example, [QR_CODE, EAN_13] becomes QR_CODE plus an array holding EAN_13. An empty
            // list leaves the formats unset on the options.
            opts.setBarcodeFormats(mlKitFormats.first(), *mlKitFormats.subList(1, mlKitFormats.size).toIntArray())
        }

        barcodeScanner = BarcodeScanning.getClient(opts.build())
    }

    override fun processImage(inputImage: InputImage): List<Barcode> {
        return runBlocking {
            recognize(inputImage)
        }
    }

    private suspend fun recognize(inputImage: InputImage): List<Barcode> {
        val barcodeScanner = barcodeScanner ?: return emptyList()
        // Throws ClassCastException for any InputImage not created by
        // AndroidMlKitUtils.convertToInputImage.
        inputImage as AndroidInputImage

        // Failed or cancelled scans yield an empty result instead of an error
        return suspendCancellableCoroutine {
            barcodeScanner.process(inputImage.value)
                .addOnSuccessListener { result -> it.resume(result.map { barcode -> AndroidMlKitUtils.barcodeFromMlKit(barcode) }) }
                .addOnFailureListener { _ -> it.resume(emptyList()) }
                .addOnCanceledListener { it.resume(emptyList()) }
        }
    }
}
