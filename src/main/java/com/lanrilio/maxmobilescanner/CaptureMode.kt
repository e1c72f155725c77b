package com.lanrilio.maxmobilescanner

/**
 * Determines when an image is saved.
 *
 * A scanner operates on the images the camera delivers.
 * A capture mode specifies when that image is saved as a [ByteArray] to be returned to the listener.
 */
enum class CaptureMode {
    /**
     * Scan is performed on a preview image.
     * The image is saved only when [Scanner.scanFrame] is invoked.
     */
    SHUTTER,

    /**
     * Continuously saves images as the camera is delivering them.
     */
    LIVE
}
