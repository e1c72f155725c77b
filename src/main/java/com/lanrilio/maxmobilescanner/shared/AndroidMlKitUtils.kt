/*
 * Translates between the shared barcode model and ML Kit's. It converts format codes in both
 * directions, turns detected barcodes into shared Barcode values, and turns encoded image bytes
 * into ML Kit input images. AndroidBarcodeScanner calls formatToMlKit when building its client and
 * barcodeFromMlKit on each result. It casts its input to the AndroidInputImage that
 * convertToInputImage returns.
 */
package com.lanrilio.maxmobilescanner.shared

import android.graphics.BitmapFactory
import com.google.mlkit.vision.barcode.common.Barcode as MlKitBarcode

internal object AndroidMlKitUtils : MlKitUtils {
    /**
     * The when covers every BarcodeFormat value with no else branch, so a new enum value will not
     * compile until it is mapped here.
     */
    fun formatToMlKit(format: BarcodeFormat) = when (format) {
        BarcodeFormat.UNKNOWN -> MlKitBarcode.FORMAT_UNKNOWN
        BarcodeFormat.ALL_FORMATS -> MlKitBarcode.FORMAT_ALL_FORMATS
        BarcodeFormat.CODE_128 -> MlKitBarcode.FORMAT_CODE_128
        BarcodeFormat.CODE_39 -> MlKitBarcode.FORMAT_CODE_39
        BarcodeFormat.CODE_93 -> MlKitBarcode.FORMAT_CODE_93
        BarcodeFormat.CODABAR -> MlKitBarcode.FORMAT_CODABAR
        BarcodeFormat.DATA_MATRIX -> MlKitBarcode.FORMAT_DATA_MATRIX
        BarcodeFormat.EAN_13 -> MlKitBarcode.FORMAT_EAN_13
        BarcodeFormat.EAN_8 -> MlKitBarcode.FORMAT_EAN_8
        BarcodeFormat.ITF -> MlKitBarcode.FORMAT_ITF
        BarcodeFormat.QR_CODE -> MlKitBarcode.FORMAT_QR_CODE
        BarcodeFormat.UPC_A -> MlKitBarcode.FORMAT_UPC_A
        BarcodeFormat.UPC_E -> MlKitBarcode.FORMAT_UPC_E
        BarcodeFormat.PDF417 -> MlKitBarcode.FORMAT_PDF417
        BarcodeFormat.AZTEC -> MlKitBarcode.FORMAT_AZTEC
    }

    /**
     * Any ML Kit code not listed here becomes UNKNOWN rather than failing.
     */
    fun formatFromMlKit(mlKitFormat: Int) = when (mlKitFormat) {
        MlKitBarcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128
        MlKitBarcode.FORMAT_CODE_39 -> BarcodeFormat.CODE_39
        MlKitBarcode.FORMAT_CODE_93 -> BarcodeFormat.CODE_93
        MlKitBarcode.FORMAT_CODABAR -> BarcodeFormat.CODABAR
        MlKitBarcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
        MlKitBarcode.FORMAT_EAN_13 -> BarcodeFormat.EAN_13
        MlKitBarcode.FORMAT_EAN_8 -> BarcodeFormat.EAN_8
        MlKitBarcode.FORMAT_ITF -> BarcodeFormat.ITF
        MlKitBarcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
        MlKitBarcode.FORMAT_UPC_A -> BarcodeFormat.UPC_A
        MlKitBarcode.FORMAT_UPC_E -> BarcodeFormat.UPC_E
        MlKitBarcode.FORMAT_PDF417 -> BarcodeFormat.PDF417
        MlKitBarcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC
        MlKitBarcode.FORMAT_ALL_FORMATS -> BarcodeFormat.ALL_FORMATS
        else -> BarcodeFormat.UNKNOWN
    }

    fun barcodeFromMlKit(barcode: MlKitBarcode): Barcode {
        // Driver-license fields are read only when ML Kit classifies the value as a driver
        // license. For other value types, or when ML Kit gives no license object, the result
        // carries null.
        val mlKitDriverLicense = if (barcode.valueType == MlKitBarcode.TYPE_DRIVER_LICENSE) barcode.driverLicense else null
        val driverLicense = if (mlKitDriverLicense != null)
            Barcode.DriverLicense(
                mlKitDriverLicense.birthDate,
                mlKitDriverLicense.documentType,
                mlKitDriverLicense.expiryDate,
                mlKitDriverLicense.firstName,
                mlKitDriverLicense.gender,
                mlKitDriverLicense.addressCity,
                mlKitDriverLicense.addressState,
                mlKitDriverLicense.addressStreet,
                mlKitDriverLicense.addressZip,
                mlKitDriverLicense.issueDate,
                mlKitDriverLicense.issuingCountry,
                mlKitDriverLicense.lastName,
                mlKitDriverLicense.licenseNumber,
                mlKitDriverLicense.middleName
            )
        else null

        // rawValue and rawBytes pass through unchanged from ML Kit; only the format is translated,
        // through formatFromMlKit.
        return Barcode(
            barcode.rawValue,
            barcode.rawBytes,
            formatFromMlKit(barcode.format),
            driverLicense
        )
    }

    override fun convertToInputImage(
        imageData: ByteArray,
        imageRotationDegrees: Int,
        targetRotationDegrees: Int
    ): InputImage {
        // BitmapFactory decodes compressed image bytes and yields a null bitmap for bytes it
        // cannot decode. ML Kit is given targetRotationDegrees as the image rotation.
        // imageRotationDegrees is only stored on the wrapper as originalDegrees.
        val mlKitImage = com.google.mlkit.vision.common.InputImage.fromBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.size), targetRotationDegrees)
        return AndroidInputImage(mlKitImage, imageRotationDegrees)
    }
}
