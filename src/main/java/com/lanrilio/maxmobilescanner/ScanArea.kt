package com.lanrilio.maxmobilescanner

/**
 * The scan area defines the location within the camera frame where the content to be scanned is.
 * Values are normalized to be in the range of [0.0, 1.0] in each dimension.
 */
data class ScanArea(val left: Float, val top: Float, val right: Float, val bottom: Float)
