/*
 * Models each kind of scan outcome (a VIN read as text, a license plate, a decoded barcode, or an
 * error) as a sealed hierarchy for kotlinx.serialization. Each concrete class's @SerialName is
 * written as the type discriminator when encoded polymorphically, so renaming one changes the
 * encoded form. Barcode is itself sealed: every barcode result is one of three subtypes sharing
 * rawValue and format. Rect sits inside the interface but does not implement it.
 */
package com.lanrilio.maxmobilescanner.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

@Serializable
sealed interface ScannerResult {
    @Serializable
    @SerialName("vin")
    data class Vin(val value: String, val invalid: Boolean, val boundingBox: Rect?, val alternatives: List<String>) : ScannerResult

    @Serializable
    @SerialName("licensePlate")
    data class LicensePlate(val value: String) : ScannerResult

    @Serializable
    @SerialName("barcode")
    sealed interface Barcode : ScannerResult {
        val rawValue: String?
        val format: BarcodeFormat

        @Serializable
        @SerialName("barcodeVin")
        data class Vin(override val rawValue: String?, override val format: BarcodeFormat, val value: String) : Barcode

        @Serializable
        @SerialName("barcodeOther")
        data class Other(override val rawValue: String?, override val format: BarcodeFormat) : Barcode

        @Serializable
        @SerialName("barcodeDriverLicense")
        data class DriverLicense(
            override val rawValue: String?,
            override val format: BarcodeFormat,
            val birthDate: String?,
            val documentType: String?,
            val expiryDate: String?,
            val firstName: String?,
            val gender: Gender?,
            val address: Address,
            val issueDate: String?,
            val issuingCountry: String?,
            val lastName: String?,
            val licenseNumber: String?,
            val middleName: String?,
        ) : Barcode {
            /**
             * Encoded as the lowercase names "male" and "female", not the constant names.
             */
            @Serializable
            enum class Gender {
                @SerialName("male")
                MALE,

                @SerialName("female")
                FEMALE,
            }

            /**
             * The Address object itself is required on a DriverLicense, while each of its parts
             * may be null.
             */
            @Serializable
            data class Address(
                val addressCity: String?,
                val addressState: String?,
                val addressStreet: String?,
                val addressZip: String?,
            )
        }
    }

    @Serializable
    @SerialName("error")
    data class Error(val rawValue: String? = null, val format: BarcodeFormat? = null, val value: ScannerError) : ScannerResult

    @Serializable
    @SerialName("rect")
    data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        // Coordinates are compared rounded to two decimal places.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false

            other as Rect

            // Each side is scaled by 100 and rounded, so left 1.231 and 1.234 both give 123 and
            // count as equal.
            return (this.left * 100f).roundToInt() == (other.left * 100f).roundToInt() &&
                (this.top * 100f).roundToInt() == (other.top * 100f).roundToInt() &&
                (this.right * 100f).roundToInt() == (other.right * 100f).roundToInt() &&
                (this.bottom * 100f).roundToInt() == (other.bottom * 100f).roundToInt()
        }

        override fun hashCode(): Int {
            // Built from the same rounded integers as equals, so two Rects that compare equal also
            // hash the same.
            var result = (this.left * 100f).roundToInt()
            result = 31 * result + (this.top * 100f).roundToInt()
            result = 31 * result + (this.right * 100f).roundToInt()
            result = 31 * result + (this.bottom * 100f).roundToInt()
            return result
        }
    }
}
