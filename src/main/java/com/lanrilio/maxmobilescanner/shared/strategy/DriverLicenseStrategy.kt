/*
 * Reads a driver-license barcode from raw image bytes into a structured result. The public
 * processImage converts the bytes inside a timeout, and the private overload takes the first
 * barcode. That overload maps the barcode's parsed driverLicense fields, base64-encodes its raw
 * bytes and normalises the ZIP. When the raw value's DAO line reads NC, the name and address
 * fields are re-read from a cleaned copy of the raw text with the companion regexes. A barcode
 * without driverLicense data becomes an InvalidBarcodeType error.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.BarcodeScanner
import com.lanrilio.maxmobilescanner.shared.Base64Encoder
import com.lanrilio.maxmobilescanner.shared.Constants
import com.lanrilio.maxmobilescanner.shared.InputImage
import com.lanrilio.maxmobilescanner.shared.MlKitUtils
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.runTimeout

internal open class DriverLicenseStrategy(
        private val barcodeScanner: BarcodeScanner,
        private val base64Encoder: Base64Encoder,
        private val mlKitUtils: MlKitUtils
) : ScannerStrategy {
    override fun processImage(
            imageData: ByteArray,
            rotationDegrees: Int
    ): ScannerResult {
        return try {
            runTimeout(Constants.BARCODE_RECOGNITION_TIMEOUT_MILLIS) {
                val inputImage = mlKitUtils.convertToInputImage(imageData, rotationDegrees, rotationDegrees)
                processImage(image = inputImage)
            }
        } catch (e: Exception) {
            // Any exception from conversion, scanning or runTimeout is reported as
            // NoBarcodesDetected, the same as an empty scan.
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
        }
    }

    private fun processImage(image: InputImage): ScannerResult {
        val barcodes = barcodeScanner.processImage(image)

        // Only the first barcode is used, and an empty list returns NoBarcodesDetected at once.
        val barcode = barcodes.firstOrNull()
                ?: return ScannerResult.Error(value = ScannerError.NoBarcodesDetected)

        val driverLicense = barcode.driverLicense
        // result is a var because the NC branch below swaps it for a copy, and null here means the
        // barcode had no license data.
        var result = if (driverLicense != null) {
            // When rawBytes is null, rawValue becomes the empty string rather than null.
            val base64: String = barcode.rawBytes?.let { base64Encoder.encode(it) }.orEmpty()

            // Gender code "1" maps to MALE and "2" to FEMALE, while any other value or null gives
            // null; the ZIP goes through zipCleanup.
            ScannerResult.Barcode.DriverLicense(
                    rawValue = base64,
                    format = barcode.format,
                    birthDate = driverLicense.birthDate,
                    documentType = driverLicense.documentType,
                    expiryDate = driverLicense.expiryDate,
                    firstName = driverLicense.firstName,
                    gender = if (driverLicense.gender == "1") ScannerResult.Barcode.DriverLicense.Gender.MALE
                    else if (driverLicense.gender == "2") ScannerResult.Barcode.DriverLicense.Gender.FEMALE
                    else null,
                    address = ScannerResult.Barcode.DriverLicense.Address(
                            addressCity = driverLicense.addressCity,
                            addressState = driverLicense.addressState,
                            addressStreet = driverLicense.addressStreet,
                            addressZip = zipCleanup(driverLicense.addressZip)
                    ),
                    issueDate = driverLicense.issueDate,
                    issuingCountry = driverLicense.issuingCountry,
                    lastName = driverLicense.lastName,
                    licenseNumber = driverLicense.licenseNumber,
                    middleName = driverLicense.middleName,
            )
        } else {
            null
        }

        val rawValue = barcode.rawValue
        if (result != null && rawValue != null) {
            // The state comes from the scanner's raw value, and the regex only matches a DAO line
            // that has a newline both before and after it.
            val state = findFirst(stateRegex, rawValue)

            // Only NC is rewritten, so every other state keeps the fields parsed by the scanner.
            if(state == "NC") {
                // NC raw values lack a newline after the AAMVA header; add it, then
                // re-read name and address fields from the raw value
                val clean = missingNewLineRegex.replace(rawValue) { matchResult ->
                    matchResult.value + "\n"
                }

                // A field whose regex misses is set to null by the copy below, replacing the
                // parsed value. The base64 now encodes the cleaned text, not the scanner's raw
                // bytes.
                result = result.copy(
                        rawValue = base64Encoder.encode(clean.encodeToByteArray()),
                        firstName = findFirst(firstNameRegex, clean),
                        address = result.address.copy(
                                addressCity = findFirst(cityRegex, clean),
                                addressState = state,
                                addressStreet = findFirst(streetRegex, clean),
                                addressZip = zipCleanup(findFirst(zipRegex, clean))
                        ),
                        lastName = findFirst(lastNameRegex, clean)
                )
            }
        }
        // Even when no license data was parsed, the error still carries the barcode's raw value
        // and format.
        return result ?: ScannerResult.Error(
                rawValue = barcode.rawValue,
                format = barcode.format,
                value = ScannerError.InvalidBarcodeType
        )
    }

    /**
     * Normalises a ZIP of five digits plus four, with or without a hyphen: "275140000" becomes
     * "27514" and "275141234" becomes "27514-1234". Any other input, such as "27514", is returned
     * unchanged, and null stays null.
     */
    private fun zipCleanup(zip: String?) : String? {
        return zip?.let {
            zipPartsRegex.find(zip)?.groups?.let { groups ->
                groups[1]?.value?.let { part1 ->
                    groups[2]?.value?.let { part2 ->
                        val build = StringBuilder()
                        build.append(part1)

                        if(part2 != "0000") {
                            build.append("-$part2")
                        }

                        build.toString()
                    }
                }
            } ?: zip
        }
    }

    /**
     * Returns the first capture group of the first match, or null when the regex finds no match.
     */
    private fun findFirst(regex: Regex, input: String): String? = regex.find(input)?.groups?.get(1)?.value

    companion object {
        /**
         * Each field regex captures the rest of a line that starts with its three-letter AAMVA
         * element code; because . does not match a newline, the capture ends at that line's end.
         */
        private val firstNameRegex = Regex("\nDAC(.*)\n")
        private val lastNameRegex = Regex("\nDAB(.*)\n")

        // Address Regex
        private val streetRegex = Regex("\nDAL(.*)\n")
        private val cityRegex = Regex("\nDAN(.*)\n")
        private val stateRegex = Regex("\nDAO(.*)\n")
        private val zipRegex = Regex("\nDAP(.*)\n")

        /**
         * Greedy within one line, this matches from the first AAMVA to the last DL on that line;
         * the NC branch appends a newline after each such match.
         */
        private val missingNewLineRegex = Regex("(AAMVA.*DL)")

        /**
         * Anchored at both ends, so any extra character around the ZIP prevents a match and leaves
         * the input unchanged.
         */
        private val zipPartsRegex = Regex("^(\\d{5})-?(\\d{4})$")
    }
}
