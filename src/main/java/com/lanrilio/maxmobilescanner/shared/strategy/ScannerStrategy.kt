/*
 * Contract through which a scanning mode turns image bytes and a rotation angle into a
 * ScannerResult.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.ScannerResult

public interface ScannerStrategy {
    public fun processImage(
        imageData: ByteArray,
        rotationDegrees: Int
    ): ScannerResult
}
