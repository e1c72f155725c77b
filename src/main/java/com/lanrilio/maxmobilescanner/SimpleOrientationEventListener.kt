package com.lanrilio.maxmobilescanner

import android.content.Context
import android.view.OrientationEventListener

/**
 * Reports the device orientation rounded to 0, 90, 180 or 270 degrees, and only when that value
 * changes.
 */
abstract class SimpleOrientationEventListener(context: Context) : OrientationEventListener(context) {
    private var lastOrientation = 0

    abstract fun onChanged(lastOrientation: Int, orientation: Int)

    override fun onOrientationChanged(degrees: Int) {
        if (degrees == ORIENTATION_UNKNOWN) return
        val orientation = (degrees + 45) / 90 % 4 * 90
        if (orientation == lastOrientation) return
        val last = lastOrientation
        lastOrientation = orientation
        onChanged(last, orientation)
    }
}
