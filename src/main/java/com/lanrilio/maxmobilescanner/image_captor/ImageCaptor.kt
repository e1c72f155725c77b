package com.lanrilio.maxmobilescanner.image_captor

import android.util.Size
import androidx.camera.view.transform.OutputTransform
import com.lanrilio.maxmobilescanner.CaptureMode

/**
 * The camera side of the scanner: preview, live frames and captured pictures.
 */
internal interface ImageCaptor {
    fun isTorchAvailable(): Boolean

    fun toggleTorch(enabled: Boolean)

    fun resumeCamera()

    fun pauseCamera()

    fun resumeLive(listener: ImageCaptureListener)

    fun pauseLive()

    fun captureImage(listener: ImageCaptureListener)

    fun throttleLive(enabled: Boolean)

    interface ImageCaptureListener {
        /**
         * A JPEG frame or picture, with the size and transform of the preview that showed it.
         */
        fun imageCaptured(imageData: ImageData, screenSize: Size, screenOutputTransform: OutputTransform, captureMode: CaptureMode)

        fun imageCaptureFailed()
    }

    /**
     * JPEG bytes in the camera's orientation; rotationDegrees turns them upright.
     */
    class ImageData(imageData: ByteArray, val rotationDegrees: Int, imageSize: Size, imageOutputTransform: OutputTransform) {
        val bytes: ByteArray = imageData
        val size: Size = imageSize
        val transform: OutputTransform = imageOutputTransform
    }
}
