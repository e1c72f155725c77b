package com.lanrilio.maxmobilescanner.example

import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Looper
import android.util.Size
import androidx.camera.view.transform.OutputTransform
import androidx.fragment.app.FragmentActivity
import com.lanrilio.maxmobilescanner.CaptureMode
import com.lanrilio.maxmobilescanner.InputType
import com.lanrilio.maxmobilescanner.ScanArea
import com.lanrilio.maxmobilescanner.Scanner
import com.lanrilio.maxmobilescanner.ScannerFragment
import com.lanrilio.maxmobilescanner.image_captor.ImageCaptor
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.toJson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * An app's use of the scanner: opens ScannerFragment in an activity, sets it up from -Dtype,
 * -Dmode and -Darea, and prints each result as JSON. This machine has no camera, so it then plays
 * the camera's part: it hands the picture named by -Dimage (turned by -Drotation) to the fragment
 * as ImageCaptorFragment hands a frame.
 */
@RunWith(RobolectricTestRunner::class)
class ScannerExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val scanner = ScannerFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, scanner).commitNow()

        val mode = if (System.getProperty("mode") == "shutter") CaptureMode.SHUTTER else CaptureMode.LIVE
        scanner.setScannerType(
            when (val type = System.getProperty("type", "barcode")) {
                "barcode" -> InputType.Barcode.Other()
                "vin" -> InputType.Barcode.Vin()
                "driverLicense" -> InputType.Barcode.DriverLicense()
                "licensePlate" -> InputType.LicensePlate
                "vinOcr" -> InputType.VinOcr
                else -> error("unknown -Dtype=$type")
            }
        )
        scanner.setCaptureMode(mode)
        System.getProperty("area")?.let { area ->
            val (left, top, right, bottom) = area.split(",").map { it.trim().toFloat() }
            scanner.setScanArea(ScanArea(left, top, right, bottom))
        }

        var answers = 0
        val listener = object : Scanner.Listener {
            override fun onScanned(result: ScannerResult, imageData: ByteArray?) {
                println(result.toJson())
                answers++
            }

            override fun onScanFailed() {
                println("scan failed")
                answers++
            }
        }
        if (mode == CaptureMode.LIVE) scanner.resumeScanning(listener) else scanner.scanFrame(listener)
        idle()

        // The camera's part: the picture, as ImageCaptorFragment hands it on.
        val picture = File(System.getProperty("image") ?: error("give the picture with -Dimage=PATH")).readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(picture, 0, picture.size, bounds)
        val rotation = System.getProperty("rotation", "0").toInt()
        val size = Size(bounds.outWidth, bounds.outHeight)
        // The preview shows the picture upright, and so does the frame's transform.
        val upright = if (rotation % 180 == 0) size else Size(size.height, size.width)
        val transform = OutputTransform(Matrix(), upright)
        val before = answers
        scanner.imageCaptured(ImageCaptor.ImageData(picture, rotation, size, transform), upright, transform, mode)
        val deadline = System.currentTimeMillis() + 15_000
        while (answers == before && System.currentTimeMillis() < deadline) idle()
        if (answers == before) println("no result: nothing was found in the picture")
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
