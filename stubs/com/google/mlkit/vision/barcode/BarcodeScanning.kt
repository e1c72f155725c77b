// Stand-in for ML Kit's barcode scanning client: ML Kit's detector is an Android-native library
// that cannot load on the JVM, so stubs/ hands the decoding to ZXing and reads AAMVA licence and
// ID records from the decoded text.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.BarcodeFormat as ZxingFormat

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = emptyList<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = listOf(format) + moreFormats.toList()
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
    private val hints: Map<DecodeHintType, Any> = buildMap {
        put(DecodeHintType.TRY_HARDER, true)
        // No formats, or FORMAT_ALL_FORMATS among them, leaves every format possible.
        if (options.formats.isNotEmpty() && Barcode.FORMAT_ALL_FORMATS !in options.formats) {
            put(DecodeHintType.POSSIBLE_FORMATS, options.formats.mapNotNull { FORMATS[it] })
        }
    }

    /** Decodes the upright picture; the task holds at most one barcode. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val bitmap = image.upright()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val result = try {
            MultiFormatReader().decode(binaryBitmap, hints)
        } catch (exception: ReaderException) {
            return Tasks.forResult(emptyList())
        }
        val format = FORMATS.entries.firstOrNull { it.value == result.barcodeFormat }?.key ?: Barcode.FORMAT_UNKNOWN
        val driverLicense = parseAamva(result.text)
        return Tasks.forResult(listOf(Barcode(
            rawValue = result.text,
            rawBytes = result.text.toByteArray(),
            format = format,
            valueType = if (driverLicense != null) Barcode.TYPE_DRIVER_LICENSE else Barcode.TYPE_UNKNOWN,
            driverLicense = driverLicense,
        )))
    }

    /**
     * An AAMVA record: a header with "ANSI " or "AAMVA", then a DL or ID subfile whose elements
     * are a three-letter id and a value, one a line.
     */
    private fun parseAamva(text: String): Barcode.DriverLicense? {
        if (!text.contains("ANSI ") && !text.contains("AAMVA")) return null
        val subfile = SUBFILE.find(text) ?: return null
        val elements = mutableMapOf<String, String>()
        text.substring(subfile.range.first + 2).split('\n', '\r').filter { it.length >= 3 }.forEach {
            elements.putIfAbsent(it.substring(0, 3), it.substring(3).trim())
        }
        return Barcode.DriverLicense(
            addressCity = elements["DAI"],
            addressState = elements["DAJ"],
            addressStreet = elements["DAG"],
            addressZip = elements["DAK"],
            birthDate = elements["DBB"],
            documentType = subfile.groupValues[1],
            expiryDate = elements["DBA"],
            firstName = elements["DAC"],
            gender = elements["DBC"],
            issueDate = elements["DBD"],
            issuingCountry = elements["DCG"],
            lastName = elements["DCS"],
            licenseNumber = elements["DAQ"],
            middleName = elements["DAD"],
        )
    }

    private companion object {
        /** The start of the subfile's data: its type, then its first element id. */
        val SUBFILE = Regex("(DL|ID)(?=D[A-Z]{2})")

        val FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to ZxingFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to ZxingFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to ZxingFormat.CODE_93,
            Barcode.FORMAT_CODABAR to ZxingFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to ZxingFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to ZxingFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to ZxingFormat.EAN_8,
            Barcode.FORMAT_ITF to ZxingFormat.ITF,
            Barcode.FORMAT_QR_CODE to ZxingFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to ZxingFormat.UPC_A,
            Barcode.FORMAT_UPC_E to ZxingFormat.UPC_E,
            Barcode.FORMAT_PDF417 to ZxingFormat.PDF_417,
            Barcode.FORMAT_AZTEC to ZxingFormat.AZTEC,
        )
    }
}
