/*
 * Drives ScannerFragment end to end inside a Robolectric activity. Each test sets an input type
 * and mode, then hands JPEG pictures to imageCaptured as the camera fragment would. It waits on
 * the main looper for the results gathered by OpenScanner's listener. Results pile up over a test,
 * so later checks await the second, third or fourth one. The tests cover orientation, scan area,
 * shutter capture, frame dropping, the result preview and the image captor with no camera.
 */
package com.lanrilio.maxmobilescanner

import android.graphics.drawable.BitmapDrawable
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.ImageView
import com.lanrilio.maxmobilescanner.image_captor.ImageCaptor
import com.lanrilio.maxmobilescanner.image_captor.ImageCaptorFragment
import com.lanrilio.maxmobilescanner.shared.BarcodeFormat
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.ScannerResult.Barcode.DriverLicense
import com.lanrilio.maxmobilescanner.shared.toJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.zxing.BarcodeFormat as ZxingFormat

@RunWith(RobolectricTestRunner::class)
class ScannerFragmentTest {
    /**
     * JUnit makes a new test object for each test method, so every test gets its own activity,
     * fragment, accelerometer and empty result list.
     */
    private val scanner = OpenScanner()
    private val fragment = scanner.fragment

    /**
     * The type is set before scanning resumes, and resumeScanning hands over the listener that
     * collects the results.
     */
    private fun start(inputType: InputType) {
        fragment.setScannerType(inputType)
        fragment.resumeScanning(scanner.listener)
    }

    @Test
    fun scansAnyBarcode() {
        start(InputType.Barcode.Other())
        // With default arguments the frame and the preview are both 100 by 100 with identity
        // transforms, in live mode, whatever the picture's own size is.
        scanner.hand(barcodePicture("hello scanner", ZxingFormat.QR_CODE, 300, 300).toJPEGByteArray())
        assertEquals(ScannerResult.Barcode.Other("hello scanner", BarcodeFormat.QR_CODE), scanner.awaitResult())
    }

    @Test
    fun scansVinBarcode() {
        start(InputType.Barcode.Vin())
        scanner.hand(barcodePicture("1HGCM82633A004352", ZxingFormat.CODE_128, 600, 150).toJPEGByteArray())
        assertEquals(
            ScannerResult.Barcode.Vin("1HGCM82633A004352", BarcodeFormat.CODE_128, "1HGCM82633A004352"),
            scanner.awaitResult()
        )
    }

    @Test
    fun scansDriverLicense() {
        val record = "@\n\u001e\rANSI 636026080102DL00410288ZA03290015DLDAQD12345678\nDCSPUBLIC\nDACJOHN\nDADQUINCY\n" +
            "DBB01151980\nDBA01152030\nDBD01152022\nDBC1\nDAG123 MAIN ST\nDAIPHOENIX\nDAJAZ\nDAK850071234\nDCGUSA\r"
        start(InputType.Barcode.DriverLicense())
        scanner.hand(barcodePicture(record, ZxingFormat.PDF_417, 700, 300).toJPEGByteArray())
        val result = scanner.awaitResult() as DriverLicense
        // DBC 1 gives MALE, and the nine-digit DAK 850071234 becomes 85007-1234. rawValue is the
        // Base64 of the whole record.
        assertEquals(
            DriverLicense(
                rawValue = android.util.Base64.encodeToString(record.toByteArray(), android.util.Base64.DEFAULT),
                format = BarcodeFormat.PDF417,
                birthDate = "01151980",
                documentType = "DL",
                expiryDate = "01152030",
                firstName = "JOHN",
                gender = DriverLicense.Gender.MALE,
                address = DriverLicense.Address("PHOENIX", "AZ", "123 MAIN ST", "85007-1234"),
                issueDate = "01152022",
                issuingCountry = "USA",
                lastName = "PUBLIC",
                licenseNumber = "D12345678",
                middleName = "QUINCY",
            ),
            result
        )
        // The JSON form keeps the same field names, checked here on birthDate.
        assertTrue(result.toJson().contains("\"birthDate\":\"01151980\""))
    }

    @Test
    fun readsLicensePlateWithinScanAreaTurnedByDeviceOrientation() {
        start(InputType.LicensePlate)
        // The camera delivers the upright plate turned a quarter left, so its top half is the
        // frame's left half. Outside the area, a larger text would have been taken.
        fragment.setScanArea(ScanArea(0f, 0f, 0.5f, 1f))
        // Before the turn the picture is 400 wide and 240 high, one 120-pixel row per line. The
        // area keeps only the frame's left half.
        scanner.hand(textPicture("ABC1234", "XYZ9876543", width = 400).rotate(-90f).toJPEGByteArray())
        assertEquals(ScannerResult.LicensePlate("ABC1234"), scanner.awaitResult())

        // Held the other way (orientation 90), the frame is read with no turn.
        fragment.setScanArea(null)
        scanner.turnDevice(accelerometerX = -9.8f, accelerometerY = 0f)
        scanner.hand(textPicture("XYZ9876", width = 400).toJPEGByteArray())
        // Results accumulate, so this waits for the second one; the first stays at index 0.
        assertEquals(ScannerResult.LicensePlate("XYZ9876"), scanner.awaitResult(2))

        scanner.hand(blankPicture().toJPEGByteArray())
        // Unlike barcode scanning, a plate frame with nothing found is reported, as a
        // NoPlatesDetected error result.
        assertEquals(ScannerResult.Error(value = ScannerError.NoPlatesDetected), scanner.awaitResult(3))

        // Small text is read, but with too little confidence to be a plate.
        scanner.hand(textPicture("ABC1234", width = 400, textSize = 12f).toJPEGByteArray())
        assertEquals(ScannerResult.Error(value = ScannerError.NoPlatesDetected), scanner.awaitResult(4))
    }

    @Test
    fun readsVinByOcrWithItsBoxInPreviewCoordinates() {
        // 560 by 120 matches textPicture's default width and its one 120-pixel line, so the frame
        // size given is the picture's real size.
        start(InputType.VinOcr)
        // The preview is twice the frame's size, so the box's fractions halve.
        scanner.hand(textPicture("1HGCM82633A004352").toJPEGByteArray(), frameSize = Size(560, 120), previewSize = Size(1120, 240))
        val result = scanner.awaitResult() as ScannerResult.Vin
        assertEquals("1HGCM82633A004352", result.value)
        assertFalse(result.invalid)
        assertTrue(result.boundingBox!!.right in 0.3f..0.5f)
    }

    @Test
    fun shutterShowsTheCapturedPictureThenScansIt() {
        fragment.setScannerType(InputType.Barcode.Other())
        fragment.setCaptureMode(CaptureMode.SHUTTER)
        // No camera here, so the capture fails at once.
        fragment.scanFrame(scanner.listener)
        // The failure comes through onScanned as a WrongInput error with no image bytes, not
        // through onScanFailed. It is already there when scanFrame returns.
        assertEquals(ScannerResult.Error(value = ScannerError.WrongInput) to null, scanner.results.single())

        scanner.hand(barcodePicture("shutter", ZxingFormat.QR_CODE, 300, 300).toJPEGByteArray(), mode = CaptureMode.SHUTTER)
        // Checked with no waiting: the captured-image view is shown when the shutter picture is
        // handed, before its result arrives.
        assertEquals(View.VISIBLE, capturedImage().visibility)
        assertEquals(ScannerResult.Barcode.Other("shutter", BarcodeFormat.QR_CODE), scanner.awaitResult(2))
    }

    @Test
    fun liveControlDropsFramesOfTheOtherModeAndWhileOneIsProcessed() {
        start(InputType.Barcode.Other())
        val qrCode = barcodePicture("live", ZxingFormat.QR_CODE, 300, 300).toJPEGByteArray()
        scanner.hand(qrCode, mode = CaptureMode.SHUTTER)
        // Fifty idle rounds sleep for at least half a second, time enough for a shutter frame
        // taken in live mode to have produced a result.
        repeat(50) { idleMainLooper() }
        assertTrue(scanner.results.isEmpty())
        // Two live frames are handed back to back. After the first result and another half second
        // there is still just one, so the second frame was dropped.
        scanner.hand(qrCode)
        scanner.hand(qrCode)
        scanner.awaitResult()
        repeat(50) { idleMainLooper() }
        assertEquals(1, scanner.results.size)

        // A new type takes effect for the next frame.
        fragment.setScannerType(InputType.Barcode.Vin())
        // resumeScanning is called again with the same listener before the next frame is handed.
        fragment.resumeScanning(scanner.listener)
        scanner.hand(barcodePicture("1HGCM82633A004352", ZxingFormat.CODE_128, 600, 150).toJPEGByteArray())
        assertTrue(scanner.awaitResult(2) is ScannerResult.Barcode.Vin)
    }

    @Test
    fun framesWithNoBarcodeAreNotReported() {
        start(InputType.Barcode.Other())
        scanner.hand(blankPicture().toJPEGByteArray())
        // A hundred idle rounds give the blank frame at least a second, and results stays empty.
        repeat(100) { idleMainLooper() }
        assertTrue(scanner.results.isEmpty())
        scanner.hand(barcodePicture("after", ZxingFormat.QR_CODE, 300, 300).toJPEGByteArray())
        assertEquals(ScannerResult.Barcode.Other("after", BarcodeFormat.QR_CODE), scanner.awaitResult())
    }

    @Test
    fun framesWithNoInputTypeFail() {
        fragment.resumeScanning(scanner.listener)
        scanner.hand(blankPicture().toJPEGByteArray())
        // Checked with no waiting, so with no type set the failure is counted before imageCaptured
        // returns.
        assertEquals(1, scanner.failures)
    }

    @Test
    fun torchIsUnavailableWithoutCamera() {
        fragment.toggleTorch(true)
        // Turning the torch on with no camera does not throw, and the torch still reads as
        // unavailable.
        assertFalse(fragment.isTorchAvailable())
    }

    @Test
    fun resultPreviewShowsThePictureTurned() {
        fragment.showResultPreview(blankPicture().toJPEGByteArray())
        val image = capturedImage()
        assertEquals(View.VISIBLE, image.visibility)
        val shown = (image.drawable as BitmapDrawable).bitmap
        // blankPicture is 300 wide and 200 high, so a 200 by 300 bitmap shows the preview turned a
        // quarter.
        assertEquals(200 to 300, shown.width to shown.height)
        fragment.hideResultPreview()
        assertEquals(View.GONE, image.visibility)
    }

    @Test
    fun imageCaptorFindsNoCameraAndFailsCaptures() {
        val captor = fragment.childFragmentManager.findFragmentById(R.id.image_captor) as ImageCaptorFragment
        // Idling lets the camera-provider lookup, which reports on the main executor, finish
        // before a capture is tried.
        repeat(100) { idleMainLooper() }
        var failed = false
        captor.captureImage(object : ImageCaptor.ImageCaptureListener {
            override fun imageCaptured(imageData: ImageCaptor.ImageData, screenSize: Size, screenOutputTransform: androidx.camera.view.transform.OutputTransform, captureMode: CaptureMode) = Unit
            override fun imageCaptureFailed() {
                failed = true
            }
        })
        // The failure callback has already run when captureImage returns.
        assertTrue(failed)
        assertFalse(captor.isTorchAvailable())
        // With no provider, no preview use case is made.
        assertNull(captor.previewUseCase)

        // Held in landscape (orientation 90), the display turns the other way.
        scanner.turnDevice(accelerometerX = -9.8f, accelerometerY = 0f)
        assertEquals(Surface.ROTATION_270, captor.rotation)

        // Once the scanner is gone, neither fragment listens to the sensor.
        scanner.activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // Removing the parent fragment also removes the child's orientation listener, which leaves
        // the sensor manager with none.
        assertTrue(scanner.sensors.listeners.isEmpty())
    }

    /**
     * The !! fails the test with NullPointerException if the view is missing.
     */
    private fun capturedImage(): ImageView = fragment.requireView().findViewById<ImageView>(R.id.captured_image)!!
}
