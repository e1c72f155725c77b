package com.lanrilio.maxmobilescanner.image_captor

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Holds the camera provider across configuration changes. The value is null when no provider can
 * be had, such as on a device without a camera.
 */
internal class CameraXViewModel(application: Application) : AndroidViewModel(application) {

    val processCameraProvider: LiveData<ProcessCameraProvider?> by lazy {
        val liveData = MutableLiveData<ProcessCameraProvider?>()
        val future = ProcessCameraProvider.getInstance(application)
        future.addListener({
            liveData.value = try {
                future.get()
            } catch (exception: Exception) {
                null
            }
        }, ContextCompat.getMainExecutor(application))
        liveData
    }
}
