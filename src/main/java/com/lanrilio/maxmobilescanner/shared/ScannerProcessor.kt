/*
 * Passes each captured image straight to the injected ScannerStrategy and returns its
 * ScannerResult unchanged; the processor keeps no state of its own.
 */
package com.lanrilio.maxmobilescanner.shared

import com.lanrilio.maxmobilescanner.shared.strategy.ScannerStrategy

open class ScannerProcessor(private val strategy: ScannerStrategy) {

  companion object {
    fun create(strategy: ScannerStrategy): ScannerProcessor = ScannerProcessor(strategy)
  }

  /**
   * The rotation goes to the strategy as given, with no checks here.
   */
  fun imageCaptured(imageData: ByteArray, rotationDegrees: Int): ScannerResult {
    return strategy.processImage(imageData, rotationDegrees)
  }
}
