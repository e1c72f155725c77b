package com.lanrilio.maxmobilescanner

import com.google.zxing.BarcodeFormat as ZxingFormat
import com.lanrilio.maxmobilescanner.shared.BarcodeFormat
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerFragmentTest {

    @Test
    fun scansAnyBarcode() {
        val scanner = OpenScanner()
        scanner.fragment.setScannerType(InputType.Barcode.Other())
        scanner.fragment.resumeScanning(scanner.listener)
        scanner.hand(barcodePicture("hello scanner", ZxingFormat.QR_CODE, 300, 300).jpeg())
        assertEquals(ScannerResult.Barcode.Other("hello scanner", BarcodeFormat.QR_CODE), scanner.awaitResult())
    }
}
