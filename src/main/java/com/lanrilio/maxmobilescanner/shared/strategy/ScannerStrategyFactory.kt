/*
 * Builds a ScannerStrategy for each scan mode below, pairing the scanner the caller supplies with
 * the helpers that strategy needs. Each call returns a new strategy. The barcode, VIN and driver
 * license strategies each get a fresh MlKitUtils from MlKitUtilsFactory.create(), and both VIN
 * strategies use the VinValidator object as their validator. Callers only see the ScannerStrategy
 * interface.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.Base64Factory
import com.lanrilio.maxmobilescanner.shared.BarcodeScanner
import com.lanrilio.maxmobilescanner.shared.LicensePlateScanner
import com.lanrilio.maxmobilescanner.shared.MlKitUtilsFactory
import com.lanrilio.maxmobilescanner.shared.TextRecognizer
import com.lanrilio.maxmobilescanner.shared.VinValidator

public object ScannerStrategyFactory {
    public fun getBarcodeStrategy(
        barcodeScanner: BarcodeScanner
    ): ScannerStrategy = BarcodeScannerStrategy(
        barcodeScanner = barcodeScanner,
        mlKitUtils = MlKitUtilsFactory.create()
    )

    public fun getVinBarcodeStrategy(
        barcodeScanner: BarcodeScanner
    ): ScannerStrategy = VinBarcodeScannerStrategy(
        barcodeScanner = barcodeScanner,
        mlKitUtils = MlKitUtilsFactory.create(),
        vinValidator = VinValidator
    )

    public fun getVinOcrStrategy(
        textRecognizer: TextRecognizer
    ): ScannerStrategy = VinOcrStrategy(
        textRecognizer = textRecognizer,
        vinValidator = VinValidator,
        mlKitUtils = MlKitUtilsFactory.create()
    )

    public fun getDriverLicenseStrategy(
        barcodeScanner: BarcodeScanner
    ): ScannerStrategy = DriverLicenseStrategy(
        barcodeScanner = barcodeScanner,
        base64Encoder = Base64Factory.createEncoder(),
        mlKitUtils = MlKitUtilsFactory.create()
    )

    /**
     * The plate strategy gets no MlKitUtils because it passes raw bytes straight to the plate
     * scanner.
     */
    public fun getLicensePlateStrategy(
        licensePlateScanner: LicensePlateScanner
    ): ScannerStrategy = LicensePlateStrategy(
        licensePlateScanner = licensePlateScanner
    )
}
