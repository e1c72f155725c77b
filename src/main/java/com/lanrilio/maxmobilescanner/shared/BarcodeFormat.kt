/*
 * Lists the barcode formats a scanner can be asked for. Each entry has a lowercase string value
 * that matches its serialized name, so JSON and code use the same text.
 */
package com.lanrilio.maxmobilescanner.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BarcodeFormat(val value: String) {
    /**
     * UNKNOWN and ALL_FORMATS are plain entries like the rest, and this enum has no logic that
     * treats them specially.
     */
    @SerialName("unknown") UNKNOWN("unknown"),
    @SerialName("all") ALL_FORMATS("all"),
    @SerialName("code128") CODE_128("code128"),
    @SerialName("code39") CODE_39("code39"),
    @SerialName("code93") CODE_93("code93"),
    @SerialName("codabar") CODABAR("codabar"),
    @SerialName("datamatrix") DATA_MATRIX("datamatrix"),
    @SerialName("ean13") EAN_13("ean13"),
    @SerialName("ean8") EAN_8("ean8"),
    @SerialName("itf") ITF("itf"),
    @SerialName("qrcode") QR_CODE("qrcode"),
    @SerialName("upca") UPC_A("upca"),
    @SerialName("upce") UPC_E("upce"),
    @SerialName("pdf417") PDF417("pdf417"),
    @SerialName("aztec") AZTEC("aztec")
}
