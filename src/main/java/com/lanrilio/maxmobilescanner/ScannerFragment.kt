/*
 * Drives a scanner screen: it takes camera frames from a child ImageCaptor, hands each one to a
 * ScannerProcessor built for the current InputType, and reports results to a Scanner.Listener.
 * setScannerType builds the processor. In live mode it also pauses the feed, so resumeScanning
 * must follow to attach the listener and restart frames. scanFrame requests a single frame
 * instead. Frames return through imageCaptured, which drops new frames and throttles the captor
 * while one is still in flight, then lifts both when its coroutine ends. Device orientation,
 * tracked from onCreateView, decides how license-plate frames are rotated, and Vin bounding boxes
 * are remapped from frame to preview coordinates.
 */
package com.lanrilio.maxmobilescanner

import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.OutputTransform
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lanrilio.maxmobilescanner.databinding.FragmentScannerBinding
import com.lanrilio.maxmobilescanner.image_captor.ImageCaptor
import com.lanrilio.maxmobilescanner.shared.BarcodeFormat
import com.lanrilio.maxmobilescanner.shared.BarcodeScannerFactory
import com.lanrilio.maxmobilescanner.shared.LicensePlateScannerFactory
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerProcessor
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.TextRecognizerFactory
import com.lanrilio.maxmobilescanner.shared.strategy.ScannerStrategyFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ScannerFragment : Fragment(), Scanner, ImageCaptor.ImageCaptureListener {
    private lateinit var binding: FragmentScannerBinding
    private var listener: Scanner.Listener? = null
    private var scannerProcessor: ScannerProcessor? = null
    private var scanArea: ScanArea? = null
    /**
     * Set while one frame is being processed; imageCaptured drops further frames until the
     * launched coroutine clears it.
     */
    private var isImageProcessing = false
    /**
     * Last mapped sensor orientation; it starts at 0, which rotationAngle turns into 90.
     */
    private var orientation: Int = 0
    private var inputType: InputType? = null
    /**
     * Frames whose mode differs from this value are ignored in imageCaptured.
     */
    private var captureMode: CaptureMode = CaptureMode.LIVE
    private var imageCaptor: ImageCaptor? = null
    private var orientationEventListener: SimpleOrientationEventListener? = null

    /**
     * Looks the child captor up lazily and caches it once found; while the child is absent it
     * returns null, so every delegating call below does nothing.
     */
    private fun getImageCaptor(): ImageCaptor? {
        if (imageCaptor == null) {
            imageCaptor = childFragmentManager.findFragmentById(R.id.image_captor) as? ImageCaptor
        }
        return imageCaptor
    }

    override fun isTorchAvailable(): Boolean {
        return getImageCaptor()?.isTorchAvailable() == true
    }

    /**
     * Degrees used to rotate license-plate frames before recognition: 90 gives 0, 0 gives 90, 180
     * or 270 give 180, and any other value gives 90.
     */
    private val rotationAngle: Int
        get() = when (orientation) {
            PORTRAIT_NORMAL_ROTATION -> 0
            LANDSCAPE_NORMAL_ROTATION -> PORTRAIT_NORMAL_ROTATION
            PORTRAIT_UPTURNED_ROTATION, LANDSCAPE_UPTURNED_ROTATION, 270 -> PORTRAIT_UPTURNED_ROTATION
            else -> PORTRAIT_NORMAL_ROTATION
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentScannerBinding.inflate(inflater, container, false)
        createScannerProcessor()
        orientationEventListener = object : SimpleOrientationEventListener(requireContext()) {
            override fun onChanged(lastOrientation: Int, orientation: Int) {
                // Upside-down landscape is treated the same as normal landscape
                val lastMappedOrientation = if (lastOrientation == LANDSCAPE_UPTURNED_ROTATION) LANDSCAPE_NORMAL_ROTATION else lastOrientation
                val currentMappedOrientation = if (orientation == LANDSCAPE_UPTURNED_ROTATION) LANDSCAPE_NORMAL_ROTATION else orientation
                // Only a real change is stored, so a flip from 0 to 180 leaves orientation at 0,
                // while a move from 90 to 180 stores 0.
                if (lastMappedOrientation == currentMappedOrientation) return
                this@ScannerFragment.orientation = currentMappedOrientation
            }
        }
        orientationEventListener?.enable()
        return binding.root
    }

    override fun onDestroyView() {
        orientationEventListener?.disable()
        super.onDestroyView()
    }

    override fun setCaptureMode(mode: CaptureMode) {
        this.captureMode = mode
    }

    /**
     * Rebuilds the processor for the new type; in live mode it also pauses the feed, so
     * resumeScanning is needed again before frames flow.
     */
    override fun setScannerType(inputType: InputType) {
        this.inputType = inputType
        createScannerProcessor()
        if (captureMode == CaptureMode.LIVE) {
            getImageCaptor()?.pauseLive()
        }
    }

    override fun setScanArea(scanArea: ScanArea?) {
        this.scanArea = scanArea
    }

    override fun startPreview() {
        getImageCaptor()?.resumeCamera()
    }

    override fun stopPreview() {
        getImageCaptor()?.pauseCamera()
    }

    private fun createScannerProcessor() {
        // Until a type is set there is no processor, and imageCaptured reports onScanFailed.
        val currentInputType = inputType ?: return
        // A barcode type with a null format list falls back to the companion defaults; license
        // plate and VinOcr use no formats.
        val formats: List<BarcodeFormat> = when (currentInputType) {
            is InputType.Barcode.Vin -> currentInputType.formats ?: defaultVinFormats
            is InputType.Barcode.DriverLicense -> currentInputType.formats ?: defaultDriverLicenseFormats
            is InputType.Barcode.Other -> currentInputType.formats ?: emptyList()
            InputType.LicensePlate, InputType.VinOcr -> emptyList()
        }
        val strategy = when (currentInputType) {
            is InputType.Barcode.DriverLicense -> ScannerStrategyFactory.getDriverLicenseStrategy(BarcodeScannerFactory.create(formats))
            is InputType.Barcode.Vin -> ScannerStrategyFactory.getVinBarcodeStrategy(BarcodeScannerFactory.create(formats))
            is InputType.Barcode.Other -> ScannerStrategyFactory.getBarcodeStrategy(BarcodeScannerFactory.create(formats))
            InputType.LicensePlate -> ScannerStrategyFactory.getLicensePlateStrategy(LicensePlateScannerFactory.create(requireContext()))
            InputType.VinOcr -> ScannerStrategyFactory.getVinOcrStrategy(TextRecognizerFactory.create())
        }
        scannerProcessor = ScannerProcessor.create(strategy)
    }

    /**
     * Stores the listener and hides any shutter preview; only live mode restarts the frame stream,
     * while shutter mode waits for scanFrame.
     */
    override fun resumeScanning(listener: Scanner.Listener) {
        this.listener = listener
        hideResultPreview()
        if (captureMode == CaptureMode.LIVE) {
            getImageCaptor()?.resumeLive(this)
        }
    }

    override fun pauseScanning() {
        getImageCaptor()?.pauseLive()
    }

    override fun toggleTorch(enabled: Boolean) {
        getImageCaptor()?.toggleTorch(enabled)
    }

    /**
     * Captures one frame; the outcome arrives through imageCaptured or imageCaptureFailed.
     */
    override fun scanFrame(listener: Scanner.Listener) {
        this.listener = listener
        getImageCaptor()?.captureImage(this)
    }

    override fun showResultPreview(imageData: ByteArray) {
        // The preview is always turned a fixed 90 degrees, whatever the current orientation.
        binding.capturedImage.setImageBitmap(
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size).rotate(90f)
        )
        binding.capturedImage.visibility = View.VISIBLE
    }

    override fun hideResultPreview() {
        binding.capturedImage.visibility = View.GONE
    }

    /**
     * Builds the JPEG sent to the license-plate scanner: it decodes the frame, crops it to
     * scanArea when one is set, rotates it and re-encodes it. Only the rotated bitmap is recycled
     * here.
     */
    private fun prepareImageData(imageData: ByteArray, rotationDegrees: Int): ByteArray {
        var bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // The crop is taken in the frame's own orientation before rotating.
        scanArea?.let { scanArea ->
            bitmap = bitmap.cropImage(scanArea)
        }
        val rotatedBitmap = bitmap.rotate(rotationDegrees.toFloat())
        val bytes = rotatedBitmap.toJPEGByteArray()
        rotatedBitmap.recycle()
        return bytes
    }

    override fun imageCaptured(imageData: ImageCaptor.ImageData, previewSize: Size, previewTransform: OutputTransform, mode: CaptureMode) {
        // A frame that arrives while another is processing is dropped, and the captor is asked to
        // throttle.
        if (isImageProcessing) {
            getImageCaptor()?.throttleLive(true)
            return
        }
        if (mode != captureMode) {
            return
        }
        // Copied into locals so the null check below smart-casts them and later setter calls
        // cannot swap them during processing.
        val scannerProcessor = scannerProcessor
        val inputType = inputType
        if (scannerProcessor != null && inputType != null) {
            isImageProcessing = true
            if (mode == CaptureMode.SHUTTER) {
                showResultPreview(imageData.bytes)
            }
            // Work runs in the fragment's lifecycleScope and is cancelled when the fragment is
            // destroyed.
            lifecycleScope.launch {
                when (inputType) {
                    // The frame is already rotated by rotationAngle, so the processor gets
                    // rotationDegrees 0; this branch does not switch to Dispatchers.Default.
                    InputType.LicensePlate -> {
                        listener?.onScanned(
                            scannerProcessor.imageCaptured(
                                prepareImageData(
                                    imageData.bytes,
                                    rotationAngle
                                ), rotationDegrees = 0
                            ), imageData.bytes
                        )
                    }
                    is InputType.Barcode.DriverLicense, is InputType.Barcode.Other, is InputType.Barcode.Vin, InputType.VinOcr -> {
                        // Other types are processed off the main thread with the frame's own
                        // rotation.
                        val result = withContext(Dispatchers.Default) {
                            scannerProcessor.imageCaptured(imageData.bytes, imageData.rotationDegrees)
                        }
                        // Frames without any detected barcode are not reported
                        if (!(result is ScannerResult.Error && result.value == ScannerError.NoBarcodesDetected)) {
                            // Only Vin results get their box remapped to the preview; other
                            // results pass through unchanged. The listener always gets the
                            // original frame bytes, not a cropped copy.
                            val modifiedResult = if (result is ScannerResult.Vin) result.copy(
                                boundingBox = result.boundingBox?.transform(
                                    sourceSize = imageData.rotatedSize,
                                    sourceTransform = imageData.transform,
                                    targetSize = previewSize,
                                    targetTransform = previewTransform
                                )
                            ) else result
                            listener?.onScanned(modifiedResult, imageData.bytes)
                        }
                    }
                }
                // Reached after either branch, releasing the gate and the throttle set earlier.
                isImageProcessing = false
                getImageCaptor()?.throttleLive(false)
            }
        } else {
            // Without a processor or an input type nothing is scanned.
            listener?.onScanFailed()
        }
    }

    override fun imageCaptureFailed() {
        // Capture failures are reported as a WrongInput error with no image bytes.
        listener?.onScanned(ScannerResult.Error(value = ScannerError.WrongInput), null)
    }

    /**
     * Wraps CoordinateTransform's RectF mapping, which changes the rectangle in place, so that it
     * works on ScannerResult.Rect.
     */
    private fun CoordinateTransform.mapRect(rect: ScannerResult.Rect): ScannerResult.Rect {
        val sourceRect = RectF(rect.left, rect.top, rect.right, rect.bottom)
        mapRect(sourceRect)
        return ScannerResult.Rect(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom)
    }

    /**
     * Takes a rectangle in fractions of the rotated frame, scales it to pixels, maps it through
     * the frame and preview transforms, and divides by the preview size. For example, left 0.5 on
     * a 720-wide frame becomes 360 pixels; if the mapping puts it at 540 on a 1080-wide preview,
     * the result is 0.5.
     */
    private fun ScannerResult.Rect.transform(
        sourceSize: Size,
        sourceTransform: OutputTransform,
        targetSize: Size,
        targetTransform: OutputTransform
    ): ScannerResult.Rect {
        val scaledRect = RectF(
            left * sourceSize.width,
            top * sourceSize.height,
            right * sourceSize.width,
            bottom * sourceSize.height
        )
        CoordinateTransform(sourceTransform, targetTransform).mapRect(scaledRect)
        return ScannerResult.Rect(
            left = scaledRect.left / targetSize.width,
            top = scaledRect.top / targetSize.height,
            right = scaledRect.right / targetSize.width,
            bottom = scaledRect.bottom / targetSize.height,
        )
    }

    /**
     * Frame size after its rotation: 0 and 180 keep size as it is, and any other angle uses
     * size.swap().
     */
    private val ImageCaptor.ImageData.rotatedSize: Size
        get() = when (rotationDegrees) {
            0, 180 -> size
            else -> size.swap()
        }

    companion object {

        /**
         * Sensor orientation values in degrees; both upturned constants are 180, so rotationAngle
         * handles them as one case.
         */
        private const val LANDSCAPE_NORMAL_ROTATION = 0
        private const val LANDSCAPE_UPTURNED_ROTATION = 180
        private const val PORTRAIT_NORMAL_ROTATION = 90
        private const val PORTRAIT_UPTURNED_ROTATION = 180

        fun newInstance(): ScannerFragment {
            return ScannerFragment()
        }

        /**
         * Defaults used when a barcode InputType carries no format list.
         */
        private val defaultDriverLicenseFormats = listOf(BarcodeFormat.PDF417)
        private val defaultVinFormats = listOf(
            BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.QR_CODE,
            BarcodeFormat.ITF
        )
    }
}
