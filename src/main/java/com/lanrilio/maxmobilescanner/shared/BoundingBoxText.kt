/*
 * Shared shape for recognized text that has an optional bounding box.
 */
package com.lanrilio.maxmobilescanner.shared

interface BoundingBoxText {
    val boundingBox: ScannerResult.Rect?
    val text: String
}
