/*
 * Exercises the still-picture path without the fragment: a ScannerProcessor built from each
 * factory strategy scans one JPEG off the main thread and returns its ScannerResult directly. It
 * also fixes the JSON form of results and the VIN validator's length and content rules.
 */
package com.lanrilio.maxmobilescanner.shared

import com.lanrilio.maxmobilescanner.barcodePicture
import com.lanrilio.maxmobilescanner.offMainThread
import com.lanrilio.maxmobilescanner.rotate
import com.lanrilio.maxmobilescanner.textPicture
import com.lanrilio.maxmobilescanner.toJPEGByteArray
import com.lanrilio.maxmobilescanner.shared.strategy.ScannerStrategy
import com.lanrilio.maxmobilescanner.shared.strategy.ScannerStrategyFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat as ZxingFormat

@RunWith(RobolectricTestRunner::class)
class ScannerApiTest {
    private val vin = "1HGCM82633A004352"

    /**
     * offMainThread runs the scan on a worker thread while the main looper keeps turning, and
     * rethrows anything the scan throws.
     */
    private fun scan(strategy: ScannerStrategy, picture: ByteArray, rotationDegrees: Int = 0) =
        offMainThread { ScannerProcessor.create(strategy).imageCaptured(picture, rotationDegrees) }

    private fun plateStrategy() =
        ScannerStrategyFactory.getLicensePlateStrategy(LicensePlateScannerFactory.create(RuntimeEnvironment.getApplication()))

    @Test
    fun stillPictureApiScansEachInputKind() {
        // An empty format list still finds the QR code, so here it means any format.
        val anyBarcode = ScannerStrategyFactory.getBarcodeStrategy(BarcodeScannerFactory.create(emptyList()))
        assertEquals(
            ScannerResult.Barcode.Other("still", BarcodeFormat.QR_CODE),
            scan(anyBarcode, barcodePicture("still", ZxingFormat.QR_CODE, 300, 300).toJPEGByteArray())
        )
        val vinBarcode = ScannerStrategyFactory.getVinBarcodeStrategy(BarcodeScannerFactory.create(listOf(BarcodeFormat.CODE_39)))
        assertEquals(
            ScannerResult.Barcode.Vin(vin, BarcodeFormat.CODE_39, vin),
            scan(vinBarcode, barcodePicture(vin, ZxingFormat.CODE_39, 700, 150).toJPEGByteArray())
        )
        val driverLicense = ScannerStrategyFactory.getDriverLicenseStrategy(BarcodeScannerFactory.create(listOf(BarcodeFormat.PDF417)))
        // An ID record holding only the DCS, DAC and DBC elements still yields the document type,
        // the number and the names.
        val record = "@\n\u001e\rANSI 636026080102ID00410080ZA03290015IDDAQX7654321\nDCSDOE\nDACJANE\nDBC2\r"
        val licence = scan(driverLicense, barcodePicture(record, ZxingFormat.PDF_417, 600, 250).toJPEGByteArray()) as ScannerResult.Barcode.DriverLicense
        assertEquals(listOf("ID", "X7654321", "DOE", "JANE"), listOf(licence.documentType, licence.licenseNumber, licence.lastName, licence.firstName))
        assertEquals(ScannerResult.LicensePlate("ABC1234"), scan(plateStrategy(), textPicture("ABC1234", width = 400).toJPEGByteArray()))
        // A frame that the camera delivers turned a quarter left needs a turn of 90 degrees.
        val vinOcr = ScannerStrategyFactory.getVinOcrStrategy(TextRecognizerFactory.create())
        val read = scan(vinOcr, textPicture(vin).rotate(-90f).toJPEGByteArray(), rotationDegrees = 90) as ScannerResult.Vin
        assertEquals(vin, read.value)
    }

    @Test
    fun licensePlateStrategyReportsWrongInputForBytesThatAreNoPicture() {
        // Three bytes decode to no picture, which the plate strategy reports as WrongInput instead
        // of throwing.
        assertEquals(ScannerResult.Error(value = ScannerError.WrongInput), scan(plateStrategy(), byteArrayOf(1, 2, 3)))
    }

    @Test
    fun resultJsonCarriesTheTypeTags() {
        // Formats appear in lower case. extraDigits -14 is 3 characters against the 17 a VIN
        // needs.
        assertEquals(
            """{"type":"error","rawValue":"1HG","format":"code128","value":{"type":"invalidVin","value":"1HG","extraDigits":-14}}""",
            ScannerResult.Error("1HG", BarcodeFormat.CODE_128, ScannerError.InvalidVin("1HG", -14)).toJson()
        )
        // The bounding box's 1f is written as 1.0.
        assertEquals(
            """{"type":"vin","value":"$vin","invalid":false,"boundingBox":{"left":0.25,"top":0.5,"right":0.75,"bottom":1.0},"alternatives":["X"]}""",
            ScannerResult.Vin(vin, false, ScannerResult.Rect(0.25f, 0.5f, 0.75f, 1f), listOf("X")).toJson()
        )
        // An error with no rawValue or format leaves those keys out entirely.
        assertEquals("""{"type":"error","value":{"type":"noPlatesDetected"}}""", ScannerResult.Error(value = ScannerError.NoPlatesDetected).toJson())
    }

    @Test
    fun vinValidatorChecksLengthManufacturerModelYearAndCheckDigit() {
        // Error carries how far the length is off: dropping two gives -2, adding one gives 1, and
        // a 17-character VIN with bad content gives 0.
        assertEquals(ValidationResult.Success, VinValidator.validate(vin))
        // A remainder of 10 is written as X.
        assertEquals(ValidationResult.Success, VinValidator.validate("1M8GDM9AXKP042788"))
        assertEquals(ValidationResult.Error(-2), VinValidator.validate(vin.dropLast(2)))
        assertEquals(ValidationResult.Error(1), VinValidator.validate(vin + "1"))
        // ZZZ replaces the first three characters, the manufacturer code.
        assertEquals(ValidationResult.Error(0), VinValidator.validate("ZZZ" + vin.drop(3)))
        // Index 9 is the model-year position, where U is refused.
        assertEquals(ValidationResult.Error(0), VinValidator.validate(vin.replaceRange(9, 10, "U")))
        // Index 8 is the check digit, 3 for this VIN, so both 4 and X fail.
        assertEquals(ValidationResult.Error(0), VinValidator.validate(vin.replaceRange(8, 9, "4")))
        assertEquals(ValidationResult.Error(0), VinValidator.validate(vin.replaceRange(8, 9, "X")))
    }
}
