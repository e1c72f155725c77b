/*
 * Gives each strategy fixed detector output so that only its own rules run: VIN barcode cleanup
 * and validation, driver-licence field mapping, and VIN OCR correction and choice. Utils turns any
 * bytes into the empty Picture, which the detectors here ignore, so every call passes empty bytes
 * and rotation 0.
 */
package com.lanrilio.maxmobilescanner.shared

import com.lanrilio.maxmobilescanner.shared.ScannerResult.Barcode.DriverLicense.Gender
import com.lanrilio.maxmobilescanner.shared.strategy.DriverLicenseStrategy
import com.lanrilio.maxmobilescanner.shared.strategy.VinBarcodeScannerStrategy
import com.lanrilio.maxmobilescanner.shared.strategy.VinOcrStrategy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The strategies' rules, with the detectors replaced by what they would have found. */
@RunWith(RobolectricTestRunner::class)
class StrategyRulesTest {
    private val vin = "1HGCM82633A004352"

    private object Picture : InputImage

    private object Utils : MlKitUtils {
        override fun convertToInputImage(imageData: ByteArray, imageRotationDegrees: Int, targetRotationDegrees: Int) = Picture
    }

    /**
     * Returns the given barcodes, in order, for any image, and an empty list when none are given.
     */
    private fun found(vararg barcodes: Barcode) = object : BarcodeScanner {
        override fun processImage(inputImage: InputImage) = barcodes.toList()
    }

    /**
     * A CODE_39 barcode with no raw bytes and no licence data.
     */
    private fun vinBarcode(rawValue: String) =
        VinBarcodeScannerStrategy(found(Barcode(rawValue, null, BarcodeFormat.CODE_39, null)), Utils, VinValidator).processImage(ByteArray(0), 0)

    @Test
    fun vinBarcodeIsCleanedUpBeforeValidation() {
        fun success(rawValue: String) = ScannerResult.Barcode.Vin(rawValue, BarcodeFormat.CODE_39, vin)
        assertEquals(success(vin.lowercase()), vinBarcode(vin.lowercase()))
        assertEquals(success("1HGCM82633A\n004352"), vinBarcode("1HGCM82633A\n004352"))
        assertEquals(success("1HGCM-82633A004352"), vinBarcode("1HGCM-82633A004352"))
        assertEquals(success("I${vin}9"), vinBarcode("I${vin}9"))
        assertEquals(success("${vin}99"), vinBarcode("${vin}99"))
        assertEquals(success("99$vin"), vinBarcode("99$vin"))
        // A 9 at both ends is not trimmed; the 19 characters are 2 too many.
        assertEquals(
            ScannerResult.Error("9${vin}9", BarcodeFormat.CODE_39, ScannerError.InvalidVin("9${vin}9", 2)),
            vinBarcode("9${vin}9")
        )
        // One character short gives -1.
        assertEquals(
            ScannerResult.Error(vin.drop(1), BarcodeFormat.CODE_39, ScannerError.InvalidVin(vin.drop(1), -1)),
            vinBarcode(vin.drop(1))
        )
        // No barcode at all gives NoBarcodesDetected with no raw value or format.
        assertEquals(
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected),
            VinBarcodeScannerStrategy(found(), Utils, VinValidator).processImage(ByteArray(0), 0)
        )
    }

    /**
     * The arguments are positional. By default gender is 1 and zip is 85007, and the barcode's raw
     * bytes are the UTF-8 bytes of rawValue.
     */
    private fun licence(gender: String? = "1", zip: String? = "85007", rawValue: String = "record", driverLicense: Boolean = true) =
        DriverLicenseStrategy(
            found(Barcode(
                rawValue, rawValue.toByteArray(), BarcodeFormat.PDF417,
                if (driverLicense) Barcode.DriverLicense(
                    "01151980", "DL", "01152030", "JOHN", gender, "PHOENIX", "AZ", "1 MAIN ST", zip,
                    "01152022", "USA", "PUBLIC", "D1", "Q"
                ) else null
            )),
            Base64Factory.createEncoder(), Utils
        ).processImage(ByteArray(0), 0)

    @Test
    fun driverLicenseGenderZipAndOtherBarcodes() {
        val male = licence() as ScannerResult.Barcode.DriverLicense
        assertEquals(Gender.MALE, male.gender)
        assertEquals(listOf("01151980", "DL", "01152030", "01152022", "USA"), listOf(male.birthDate, male.documentType, male.expiryDate, male.issueDate, male.issuingCountry))
        // 1 gives MALE, 2 gives FEMALE and M gives null.
        assertEquals(Gender.FEMALE, (licence(gender = "2") as ScannerResult.Barcode.DriverLicense).gender)
        assertEquals(null, (licence(gender = "M") as ScannerResult.Barcode.DriverLicense).gender)

        fun zip(zip: String) = (licence(zip = zip) as ScannerResult.Barcode.DriverLicense).address.addressZip
        // Nine digits gain a hyphen after the fifth, and a 0000 suffix is dropped with or without
        // a hyphen. Five digits pass unchanged.
        assertEquals("12345-6789", zip("123456789"))
        assertEquals("12345", zip("123450000"))
        assertEquals("12345", zip("12345-0000"))
        assertEquals("12345", zip("12345"))

        // A PDF417 barcode without licence data is an InvalidBarcodeType error that keeps the raw
        // value.
        assertEquals(
            ScannerResult.Error("qr", BarcodeFormat.PDF417, ScannerError.InvalidBarcodeType),
            licence(rawValue = "qr", driverLicense = false)
        )
    }

    @Test
    fun northCarolinaLicenceIsReadAgainFromItsRawValue() {
        val raw = "@\n\u001e\rAAMVA6360000102DL00390187DLDABSMITH\nDACJANE\nDALL1 ELM ST\nDANRALEIGH\nDAONC\nDAP276011234\n"
        // The fields come from the raw text and not from the barcode's parsed licence data, which
        // still says JOHN and PUBLIC.
        val result = licence(rawValue = raw) as ScannerResult.Barcode.DriverLicense
        assertEquals(listOf("SMITH", "JANE"), listOf(result.lastName, result.firstName))
        assertEquals(ScannerResult.Barcode.DriverLicense.Address("RALEIGH", "NC", "L1 ELM ST", "27601-1234"), result.address)
        val clean = raw.replace("DLDAB", "DL\nDAB")
        // rawValue is the Base64 of the raw text with a line break put between DL and DAB.
        assertEquals(Base64Factory.createEncoder().encode(clean.encodeToByteArray()), result.rawValue)
    }

    private fun vinOcr(vararg lines: Pair<String, ScannerResult.Rect>): ScannerResult {
        // One block holds every line, each line having one element over its whole box.
        val text = VisionText("", listOf(VisionText.Block("", lines.map { (line, box) ->
            VisionText.Line(line, listOf(VisionText.Element(line, box)), box)
        }, null)))
        val recognizer = object : TextRecognizer {
            override fun processImage(inputImage: InputImage) = text
        }
        return VinOcrStrategy(recognizer, VinValidator, Utils).processImage(ByteArray(0), 0)
    }

    @Test
    fun vinOcrReplacesCorrectsFallsBackAndOffersAlternatives() {
        val centre = ScannerResult.Rect(0.3f, 0.45f, 0.7f, 0.55f)
        val corner = ScannerResult.Rect(0f, 0f, 0.4f, 0.1f)
        assertEquals(ScannerResult.Vin(vin, false, centre, emptyList()), vinOcr("IHGCM82633AOQ4352" to centre))
        // The Z at index 6 comes back as 2.
        assertEquals(vin, (vinOcr("1HGCM8Z633A004352" to centre) as ScannerResult.Vin).value)
        // Seventeen digits are still returned as a Vin, with invalid set.
        assertEquals(ScannerResult.Vin("12345678901234567", true, centre, emptyList()), vinOcr("12345678901234567" to centre))
        // Of two valid readings, the one in the centre box is returned and the corner one becomes
        // an alternative.
        assertEquals(
            ScannerResult.Vin(vin, false, centre, listOf("1M8GDM9AXKP042788")),
            vinOcr("1M8GDM9AXKP042788" to corner, vin to centre)
        )
        // Text with no VIN candidate gives NoBarcodesDetected, the same error as the barcode path.
        assertEquals(ScannerResult.Error(value = ScannerError.NoBarcodesDetected), vinOcr("NO VIN HERE" to centre))
    }
}
