// Stand-in for ML Kit's Barcode: ML Kit's barcode detector is an Android-native library that
// cannot load on the JVM, so stubs/ decodes with ZXing and fills these members from its result.
package com.google.mlkit.vision.barcode.common

class Barcode(
    val rawValue: String?,
    val rawBytes: ByteArray?,
    val format: Int,
    val valueType: Int,
    val driverLicense: DriverLicense?,
) {
    class DriverLicense(
        val addressCity: String?,
        val addressState: String?,
        val addressStreet: String?,
        val addressZip: String?,
        val birthDate: String?,
        val documentType: String?,
        val expiryDate: String?,
        val firstName: String?,
        val gender: String?,
        val issueDate: String?,
        val issuingCountry: String?,
        val lastName: String?,
        val licenseNumber: String?,
        val middleName: String?,
    )

    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096

        const val TYPE_UNKNOWN = 0
        const val TYPE_DRIVER_LICENSE = 12
    }
}
