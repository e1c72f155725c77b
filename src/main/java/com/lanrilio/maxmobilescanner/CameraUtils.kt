/*
 * Extension helpers that read the current display rotation and that rotate, crop, JPEG-encode and
 * transpose camera images and areas.
 */
package com.lanrilio.maxmobilescanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.Size
import android.view.Surface
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream

val Activity.displayRotation: Int
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the activity's own display is read, and a missing display falls back to
            // ROTATION_0.
            this.display?.rotation ?: Surface.ROTATION_0
        } else {
            @Suppress("DEPRECATION")
            this.windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        }
    }

val Fragment.displayRotation: Int
    get() {
        // A fragment that is not attached to an activity reports ROTATION_0.
        return this.activity?.displayRotation ?: Surface.ROTATION_0
    }

fun Bitmap.toJPEGByteArray(): ByteArray {
    // Quality 100 is the highest JPEG setting.
    return ByteArrayOutputStream().use { byteArrayOutputStream ->
        this.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        byteArrayOutputStream.toByteArray()
    }
}

fun Bitmap.rotate(angle: Float): Bitmap {
    return Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(angle) }, true)
}

fun ScanArea.fromPortraitOrientation(): ScanArea {
    // Transposes the area by swapping its x and y bounds.
    return ScanArea(left = top, top = left, right = bottom, bottom = right)
}

fun Bitmap.cropImage(cropRect: ScanArea): Bitmap {
    // Normalized bounds are scaled to pixels and truncated; for example, width 1000 with left 0.1
    // and right 0.6 gives x 100 and width 500.
    return Bitmap.createBitmap(
        this,
        (this.width * cropRect.left).toInt(),
        (this.height * cropRect.top).toInt(),
        (this.width * (cropRect.right - cropRect.left)).toInt(),
        (this.height * (cropRect.bottom - cropRect.top)).toInt()
    )
}

fun Size.swap(): Size {
    return Size(this.height, this.width)
}
