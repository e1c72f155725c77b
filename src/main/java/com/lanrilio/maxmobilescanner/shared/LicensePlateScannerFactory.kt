/*
 * Each call builds a new AndroidLicensePlateScanner from the given Context.
 */
package com.lanrilio.maxmobilescanner.shared

import android.content.Context

object LicensePlateScannerFactory {
    fun create(context: Context): LicensePlateScanner {
        return AndroidLicensePlateScanner(
            context
        )
    }
}
