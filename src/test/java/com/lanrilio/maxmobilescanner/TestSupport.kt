package com.lanrilio.maxmobilescanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.util.Size
import androidx.camera.view.transform.OutputTransform
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.lanrilio.maxmobilescanner.image_captor.ImageCaptor
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** Draws a barcode, black on white, with a quiet zone. */
fun barcodePicture(text: String, format: BarcodeFormat, width: Int, height: Int): Bitmap {
    val matrix = MultiFormatWriter().encode(text, format, width, height)
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
    return bitmap
}

/** Draws lines of dark text on a light ground, in a plain font, one line every 120 pixels. */
fun textPicture(vararg lines: String, width: Int = 560, textSize: Float = 36f): Bitmap {
    val bitmap = Bitmap.createBitmap(width, 120 * lines.size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint().apply {
        color = Color.BLACK
        this.textSize = textSize
        typeface = Typeface.MONOSPACE
        isAntiAlias = true
    }
    lines.forEachIndexed { index, line -> canvas.drawText(line, 20f, 120f * index + 72f, paint) }
    return bitmap
}

fun blankPicture(): Bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

/** A ScannerFragment opened in a FragmentActivity, as an app embeds it. */
internal class OpenScanner {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val fragment = ScannerFragment.newInstance()
    private val accelerometer: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
    val results = mutableListOf<Pair<ScannerResult, ByteArray?>>()
    var failures = 0
    val listener = object : Scanner.Listener {
        override fun onScanned(result: ScannerResult, imageData: ByteArray?) {
            results += result to imageData
        }

        override fun onScanFailed() {
            failures++
        }
    }

    init {
        // An accelerometer, so that the orientation listeners can be told of turns.
        sensors.addSensor(accelerometer)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /**
     * Hands a picture to the fragment as ImageCaptorFragment hands a frame, with identity
     * transforms for a frame and a preview of the given sizes.
     */
    fun hand(picture: ByteArray, mode: CaptureMode = CaptureMode.LIVE, frameSize: Size = Size(100, 100), previewSize: Size = frameSize) {
        fragment.imageCaptured(
            ImageCaptor.ImageData(picture, 0, frameSize, OutputTransform(Matrix(), frameSize)),
            previewSize, OutputTransform(Matrix(), previewSize), mode
        )
    }

    /** Runs the main looper until the count-th result comes, or ten seconds pass. */
    fun awaitResult(count: Int = 1): ScannerResult {
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < count && System.currentTimeMillis() < deadline) idleMainLooper()
        return results[count - 1].first
    }

    /** Tells the orientation listeners that the device turned to about these degrees. */
    fun turnDevice(accelerometerX: Float, accelerometerY: Float) {
        val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(accelerometerX, accelerometerY, 0f)).build()
        sensors.sendSensorEventToListeners(event)
    }
}

fun idleMainLooper() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(10)
}

/** Runs the block off the main thread, as the scanner does, while the main looper runs. */
fun <T> offMainThread(block: () -> T): T {
    var result: Result<T>? = null
    val thread = Thread { result = runCatching(block) }.apply { start() }
    while (thread.isAlive) idleMainLooper()
    return result!!.getOrThrow()
}
