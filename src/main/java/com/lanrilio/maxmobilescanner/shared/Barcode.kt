/*
 * Holds one decoded barcode: its text and raw bytes, either of which may be null, its format, and
 * optional driver license fields.
 */
package com.lanrilio.maxmobilescanner.shared

class Barcode(val rawValue: String?, val rawBytes: ByteArray?, val format: BarcodeFormat, val driverLicense: DriverLicense?) {

    /**
     * Every field is a nullable string, dates included, so absent values stay null.
     */
    class DriverLicense(
        val birthDate: String?,
        val documentType: String?,
        val expiryDate: String?,
        val firstName: String?,
        val gender: String?,
        val addressCity: String?,
        val addressState: String?,
        val addressStreet: String?,
        val addressZip: String?,
        val issueDate: String?,
        val issuingCountry: String?,
        val lastName: String?,
        val licenseNumber: String?,
        val middleName: String?
    )
}
