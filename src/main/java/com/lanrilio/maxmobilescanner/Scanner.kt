package com.lanrilio.maxmobilescanner

import com.lanrilio.maxmobilescanner.shared.ScannerResult

/**
 * Scanner scans video frames provided by the camera.
 *
 * Scanning can be paused by invoking [pauseScanning]. It can be resumed either by invoking [scanFrame]
 * or [resumeScanning].
 */
internal interface Scanner {

    /**
     * Sets the scanner input type.
     *
     * @param inputType determines what types of data the scanner is looking for; [InputType.Barcode], [InputType.LicensePlate], [InputType.VinOcr]
     */
    fun setScannerType(inputType: InputType)

    /**
     * When set as [CaptureMode.SHUTTER], saves a preview image only when [scanFrame] is invoked.
     * When set as [CaptureMode.LIVE], saves all scanned frames to be returned to the listener.
     */
    fun setCaptureMode(mode: CaptureMode)

    /**
     * Sets the region within a frame the scanner should scan.
     * Only the content within the given area is used for scanning.
     */
    fun setScanArea(scanArea: ScanArea?)

    /**
     * Enables or disables the camera's light.
     */
    fun toggleTorch(enabled: Boolean)

    /**
     * Determines if the light is available for the camera.
     */
    fun isTorchAvailable(): Boolean

    /**
     * Starts the camera preview.
     */
    fun startPreview()

    /**
     * Stops the camera preview.
     */
    fun stopPreview()

    /**
     * Saves the bitmap of the next frame. The frame is delivered to the given listener.
     * If scan fails [Listener.onScanFailed] is invoked.
     */
    fun scanFrame(listener: Listener)

    /**
     * Scans continuously starting with the next frame and delivers results to the given [listener].
     */
    fun resumeScanning(listener: Listener)

    /**
     * Pauses scanner's analysis.
     */
    fun pauseScanning()

    /**
     * Shows the given bitmap image on the preview.
     */
    fun showResultPreview(imageData: ByteArray)

    /**
     * Removes the previously shown result preview.
     */
    fun hideResultPreview()

    /**
     * Listener for scan and preview results.
     */
    interface Listener {
        /**
         * Recognition is successful.
         *
         * @param result result entity based on the [InputType] set to the active scanner
         * @param imageData image represented as a byte array in JPEG format, null when the capture failed
         */
        fun onScanned(result: ScannerResult, imageData: ByteArray?)

        /**
         * Scan failed to recognize the content indicated by [InputType].
         */
        fun onScanFailed()
    }
}
