package com.lanrilio.maxmobilescanner.image_captor

import android.annotation.SuppressLint
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanrilio.maxmobilescanner.AspectRatio
import com.lanrilio.maxmobilescanner.CaptureMode
import com.lanrilio.maxmobilescanner.SimpleOrientationEventListener
import com.lanrilio.maxmobilescanner.databinding.FragmentImageCaptorBinding
import com.lanrilio.maxmobilescanner.image_captor.ImageCaptor.ImageCaptureListener
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * An [Fragment] for capturing images from user device camera
 */
internal class ImageCaptorFragment : Fragment(), ImageCaptor {

  // region Dependencies
  private var cameraProvider: ProcessCameraProvider? = null
  private var cameraSelector: CameraSelector? = null
  var previewUseCase: Preview? = null
  var analysisUseCase: ImageAnalysis? = null
  var imageCaptureUseCase: ImageCapture? = null
  lateinit var binding: FragmentImageCaptorBinding
  private var camera: Camera? = null
  // endregion

  // region Internal Flags
  private var isLiveCapturePaused = false
  private var isTorchEnabled = false
  private var isThrottlingEnabled = false
  private var imageCaptureListener: ImageCaptureListener? = null
  private var orientationEventListener: SimpleOrientationEventListener? = null
  var rotation = Surface.ROTATION_0
  // endregion

  override fun isTorchAvailable(): Boolean = camera?.cameraInfo?.hasFlashUnit() == true

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    // Inflate the layout for this fragment
    binding = FragmentImageCaptorBinding.inflate(inflater, container, false)

    showCamera()

    setupOrientationListener()

    return binding.root
  }

  override fun onDestroyView() {
    orientationEventListener?.disable()
    super.onDestroyView()
  }

  private fun setupOrientationListener() {

    val context = this.context ?: return

    orientationEventListener = object : SimpleOrientationEventListener(context) {
      override fun onChanged(lastOrientation: Int, orientation: Int) {
        // The device turns the other way from the display: 90 degrees is ROTATION_270, and degrees
        // other than 0, 90 and 180 fall back to ROTATION_90.
        val newRotation = when (orientation) {
          0 -> Surface.ROTATION_0
          180 -> Surface.ROTATION_180
          90 -> Surface.ROTATION_270
          else -> Surface.ROTATION_90
        }

        rotation = newRotation
        // All three use cases are updated so later frames and captures report rotationDegrees for
        // the current device orientation.
        previewUseCase?.targetRotation = newRotation
        analysisUseCase?.targetRotation = newRotation
        imageCaptureUseCase?.targetRotation = newRotation
      }
    }

    orientationEventListener?.enable()
  }

  override fun toggleTorch(enabled: Boolean) {
    isTorchEnabled = enabled
    // With no camera yet, the flag is only stored. bindPreviewUseCase applies it at the next bind.
    if(camera != null){
      camera?.cameraControl?.enableTorch(enabled)
    }
  }

  /**
   * Display the camera preview
   */
  private fun showCamera() {

    ViewModelProvider(
      this,
      ViewModelProvider.AndroidViewModelFactory.getInstance(
        requireActivity().application
      )
    ).apply {

      get(CameraXViewModel::class.java)
        .processCameraProvider
        .observe(viewLifecycleOwner) { provider: ProcessCameraProvider? ->

          cameraProvider = provider ?: return@observe

          // The back camera is preferred and the front camera is the fallback. A null selector
          // makes every bind function return early.
          cameraSelector = getCameraSelector(provider)


          bindPreviewUseCase()
          bindCameraUseCase()

          // A pauseLive issued before the provider arrived keeps analysis unbound.
          if(isLiveCapturePaused.not()) {
            bindAnalysisUseCase()
          }


        }
    }
  }

  /**
   * Select a valid camera
   */
  private fun getCameraSelector(cameraProvider: ProcessCameraProvider): CameraSelector? {
    return try {
      when {

        cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
          CameraSelector.LENS_FACING_BACK

        cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
          CameraSelector.LENS_FACING_FRONT

        else -> null
      }?.let { value -> CameraSelector.Builder().requireLensFacing(value).build() }

    } catch (ex: CameraInfoUnavailableException) {
      null
    }
  }


  // -------------------------ImageCaptor functions-------------------------------------

  /**
   * Will resume the paused camera
   * */
  override fun resumeCamera() {
    // Only the preview is rebound. Capture and analysis keep whatever binding they have.
    bindPreviewUseCase()
  }

  /**
   * This will pause the camera, releasing it for future use
   */
  override fun pauseCamera() {

    // Only the preview is unbound. Setting it to null lets resumeCamera and bindPreviewUseCase
    // rebind it.
    previewUseCase?.also {
      cameraProvider?.unbind(it)
      previewUseCase = null
    }
  }

  /**
   * Will start running image analysis
   *
   * @param listener This will be invoked when an image is captured via live capturing
   * @see [pauseLive]
   */
  override fun resumeLive(listener: ImageCaptor.ImageCaptureListener) {
    // Requires the view to have been created
    binding
    isThrottlingEnabled = false
    imageCaptureListener = listener
    isLiveCapturePaused = false
    // The listener and flags are kept even without a provider. Once the provider arrives,
    // showCamera binds analysis because the pause flag is now false.
    cameraProvider ?: return
    bindAnalysisUseCase()
  }

  /**
   * Will stop the image analysis.
   *
   * @see [resumeLive]
   */
  override fun pauseLive() {
    imageCaptureListener = null
    isLiveCapturePaused = true
    // The analyzer is cleared before unbinding so no further frames reach the dropped listener.
    analysisUseCase?.apply {
      clearAnalyzer()
      cameraProvider?.unbind(this)
    }
    analysisUseCase = null
  }

  /**
   * Will capture the preview as an image
   *
   * @param listener This will listen onto the image captured
   */
  override fun captureImage(listener: ImageCaptor.ImageCaptureListener) {

    // This is null until a provider and selector are available, and then the caller gets an
    // immediate failure.
    val captureUseCase = imageCaptureUseCase

    if (captureUseCase == null) {
      listener.imageCaptureFailed()
      return
    }

    captureUseCase.takePicture(
      ContextCompat.getMainExecutor(requireContext()),
      object : ImageCapture.OnImageCapturedCallback() {
        override fun onError(exc: ImageCaptureException) {
          listener.imageCaptureFailed()
        }

        override fun onCaptureSuccess(imageProxy: ImageProxy) {

          // For the default ImageCapture output, plane 0 holds the encoded JPEG bytes. They are
          // copied out so they outlive the proxy.
          val buffer: ByteBuffer = imageProxy.planes[0].buffer

          val byteArray = ByteArray(buffer.capacity())

          buffer.get(byteArray)

          val rotationDegrees = imageProxy.imageInfo.rotationDegrees

          // If the preview has no output transform yet, the capture is closed and the listener
          // gets imageCaptureFailed.
          val selectedImageOutputTransform = binding.previewView.outputTransform ?: run {
            imageProxy.close()
            listener.imageCaptureFailed()
            return
          }

          val selectedImage = ImageCaptor.ImageData(
            imageData = byteArray,
            rotationDegrees = rotationDegrees,
            imageSize = Size(imageProxy.width, imageProxy.height),
            imageOutputTransform = ImageProxyTransformFactory().getOutputTransform(imageProxy),
          )

          // The proxy is closed only after every field is read from it. Afterwards only the copied
          // byteArray is used.
          imageProxy.close()

          listener.imageCaptured(
            imageData = selectedImage,
            screenSize = Size(binding.previewView.width, binding.previewView.height),
            screenOutputTransform = selectedImageOutputTransform,
            captureMode = CaptureMode.SHUTTER
          )
        }
      }
    )
  }

  /**
   * Internally sets a flag that drops live images while enabled
   *
   * @param enabled This flag indicates whether or not to drop live images
   */
  override fun throttleLive(enabled: Boolean) {
    isThrottlingEnabled = enabled
  }

  // -------------------------ImageCaptor functions end-------------------------------------


  // -------------------------Use cases bindings-------------------------------------

  /**
   * Bind the Image Preview Use Case
   * The preview use case makes the camera available on live screen.
   */
  private fun bindPreviewUseCase() {
    val cameraProvider = cameraProvider ?: return
    val cameraSelector = cameraSelector ?: return

    // Returning here keeps a second Preview from being bound on top of the first.
    if (previewUseCase != null) {
      // Use case is already bound
      return
    }

    previewUseCase = Preview.Builder()
      .setTargetAspectRatio(getAspectRatio(previewView = binding.previewView))
      .setTargetRotation(rotation)
      .build()


    previewUseCase?.surfaceProvider = binding.previewView.surfaceProvider


    // Only this bind updates camera, which isTorchAvailable and toggleTorch rely on.
    camera = cameraProvider.bindToLifecycle(
      this,
      cameraSelector,
      previewUseCase
    )

    // Rebinding after pauseCamera resets the torch, so the stored state is reapplied.
    camera?.cameraControl?.enableTorch(isTorchEnabled)


  }

  /**
   * Bind the Image Capture Use Case
   * The Image Capture Use Case is used by [captureImage] to take a photo.
   */
  @SuppressLint("UnsafeOptInUsageError", "RestrictedApi")
  private fun bindCameraUseCase() {

    val cameraProvider = cameraProvider ?: return
    val cameraSelector = cameraSelector ?: return

    // The previous capture use case is unbound first, so repeated calls never leave two bound.
    imageCaptureUseCase?.let { cameraProvider.unbind(it) }

    imageCaptureUseCase = ImageCapture.Builder()
      .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
      .setTargetAspectRatio(getAspectRatio(previewView = binding.previewView))
      .setTargetRotation(rotation)
      .build()

    cameraProvider.bindToLifecycle(this, cameraSelector, imageCaptureUseCase)
  }

  /**
   * Bind the Image Analysis Use Case
   * The Image Analysis Use Case allows processing of the screen image or the realtime capture image
   *
   */
  @SuppressLint("UnsafeOptInUsageError", "RestrictedApi")
  private fun bindAnalysisUseCase() {

    val screenView = binding

    val cameraProvider = cameraProvider
    val cameraSelector = cameraSelector

    if (cameraProvider != null && cameraSelector != null) {

      // The previous analyzer use case is unbound before a new one is built, for the same reason.
      analysisUseCase?.let { cameraProvider.unbind(it) }

      analysisUseCase = ImageAnalysis.Builder()
        .setTargetAspectRatio(getAspectRatio(previewView = binding.previewView))
        .setTargetRotation(rotation)
        .build()

      /**
       * Define the image analysis action callback
       */

      analysisUseCase?.setAnalyzer(
        ContextCompat.getMainExecutor(requireContext())
      ) { imageProxy ->

        if (isThrottlingEnabled) {

          // Every ImageProxy must be closed, even a dropped one. CameraX does not deliver the next
          // analysis frame until the current one is closed.
          imageProxy.close()

          return@setAnalyzer
        }

        // Until the preview has produced an output transform, frames are closed and skipped
        // without reaching the listener.
        val screenOutputTransform = screenView.previewView.outputTransform ?: run {
          imageProxy.close()
          return@setAnalyzer
        }

        val selectedImage = imageProxy.image?.let {

          ImageCaptor.ImageData(
            imageData = toTruncatedByteArray(it),
            rotationDegrees = imageProxy.imageInfo.rotationDegrees,
            imageSize = Size(imageProxy.width, imageProxy.height),
            imageOutputTransform = ImageProxyTransformFactory().apply {
              // The analysis transform includes the frame's rotationDegrees. The shutter path in
              // captureImage leaves the factory at its default.
              isUsingRotationDegrees = true
            }.getOutputTransform(imageProxy),
          )
        }

        imageProxy.close()

        // The frame is closed and converted before this check, so with no listener the converted
        // image is simply dropped.
        imageCaptureListener ?: return@setAnalyzer

        selectedImage?.let { image ->
          imageCaptureListener?.imageCaptured(
            imageData = image,
            screenSize = Size(
              screenView.previewView.width,
              screenView.previewView.height
            ),
            screenOutputTransform = screenOutputTransform,
            captureMode = CaptureMode.LIVE
          )
        }


      }

      /**
       * Bind the analysis use case to the current camera selection & provider
       */
      cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase)
    }
  }

  private fun toTruncatedByteArray(mediaImage: Image): ByteArray {
    val yBuffer = mediaImage.planes[0].buffer
    val uBuffer = mediaImage.planes[1].buffer
    val vBuffer = mediaImage.planes[2].buffer
    // Sizes come from remaining(), so each copy starts at the buffer's current position, not at
    // index 0.
    val ySize = yBuffer.remaining()
    val uSize = uBuffer.remaining()
    val vSize = vBuffer.remaining()
    val nv21 = ByteArray(ySize + uSize + vSize)

    // Relative bulk gets advance each plane buffer's position, so the planes are consumed here. V
    // is copied before U because NV21 stores the VU chroma data after the Y block.
    yBuffer[nv21, 0, ySize]
    vBuffer[nv21, ySize, vSize]
    uBuffer[nv21, ySize + vSize, uSize]
    val rowStrides = intArrayOf(
      mediaImage.planes[0].rowStride,
      mediaImage.planes[1].rowStride,
      mediaImage.planes[2].rowStride
    )
    val yuvImage = YuvImage(nv21, ImageFormat.NV21, mediaImage.width, mediaImage.height, rowStrides)
    val cropRect = Rect(0, 0, yuvImage.width, yuvImage.height)
    val out = ByteArrayOutputStream()
    // Quality 100 is the highest JPEG quality, and the crop rect covers the whole frame, so
    // nothing is cut off.
    yuvImage.compressToJpeg(cropRect, 100, out)
    return out.toByteArray()
  }

  /**
   * Calculates the aspect ratio of the preview view.
   */
  private fun getAspectRatio(previewView: PreviewView): Int {

    return AspectRatio.calculateOptimalAspectRatio(
      width = previewView.width,
      height = previewView.height
    )
  }

  // -------------------------Use cases bindings end-------------------------------------
}
