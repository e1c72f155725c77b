package com.lanrilio.maxmobilescanner.shared

/**
 * A point in normalized frame coordinates, as used for turning and centring boxes.
 */
data class Point(val x: Float, val y: Float)
