/*
 * Works out which of two standard preview aspect ratios a width and height are nearest to, and
 * returns 0 or 1.
 */
package com.lanrilio.maxmobilescanner

import kotlin.math.abs

internal object AspectRatio {

    @Retention(AnnotationRetention.SOURCE)
    annotation class Ratio

    private const val RATIO_4_3_VALUE = 4.0 / 3.0
    private const val RATIO_16_9_VALUE = 16.0 / 9.0

    /**
     * Returns 0 when the ratio is closer to 4:3, 1 when it is closer to 16:9.
     */
    fun calculateOptimalAspectRatio(width: Int, height: Int): Int {
        // Dividing the longer side by the shorter makes portrait and landscape sizes equal, so
        // 1080x1920 and 1920x1080 both give 1.778.
        val previewRatio = maxOf(width, height).toDouble() / minOf(width, height)
        // A ratio equally close to both targets counts as 4:3 and returns 0.
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            0
        } else {
            1
        }
    }
}
