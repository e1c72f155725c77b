/*
 * A sealed, parcelable set of scan targets: three barcode kinds that each carry an optional format
 * list, and two object types for license plates and VIN text recognition.
 */
package com.lanrilio.maxmobilescanner

import android.os.Parcelable
import androidx.annotation.Keep
import com.lanrilio.maxmobilescanner.shared.BarcodeFormat
import kotlinx.parcelize.Parcelize

sealed interface InputType : Parcelable {

    sealed interface Barcode : InputType {

        /**
         * An optional list of barcode formats, which every barcode kind defaults to null.
         */
        val formats: List<BarcodeFormat>?

        @Keep
        @Parcelize
        data class Other(override val formats: List<BarcodeFormat>? = null) : Barcode

        /**
         * VIN barcode.
         */
        @Keep
        @Parcelize
        data class Vin(override val formats: List<BarcodeFormat>? = null) : Barcode

        /**
         * Driver license and identification card barcode.
         */
        @Keep
        @Parcelize
        data class DriverLicense(override val formats: List<BarcodeFormat>? = null) : Barcode
    }

    @Keep
    @Parcelize
    object LicensePlate : InputType

    @Keep
    @Parcelize
    object VinOcr : InputType
}
