package com.lanrilio.maxmobilescanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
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

/** Draws one line of dark text on a light ground, in a plain font. */
fun textPicture(text: String, width: Int = 560, height: Int = 120, textSize: Float = 36f): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint().apply {
        color = Color.BLACK
        this.textSize = textSize
        typeface = Typeface.MONOSPACE
        isAntiAlias = true
    }
    canvas.drawText(text, 20f, height / 2f + textSize / 3, paint)
    return bitmap
}

fun Bitmap.turned(degrees: Float): Bitmap =
    Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)

fun Bitmap.jpeg(): ByteArray = toJPEGByteArray()

/** A ScannerFragment opened in a FragmentActivity, as an app embeds it. */
internal class OpenScanner {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val fragment = ScannerFragment.newInstance()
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
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /** Hands a picture to the fragment as ImageCaptorFragment hands a frame. */
    fun hand(picture: ByteArray, rotationDegrees: Int = 0, mode: CaptureMode = CaptureMode.LIVE) {
        val size = Size(100, 100)
        val transform = OutputTransform(Matrix(), size)
        fragment.imageCaptured(ImageCaptor.ImageData(picture, rotationDegrees, size, transform), size, transform, mode)
    }

    /** Runs the main looper until a result comes, or ten seconds pass. */
    fun awaitResult(): ScannerResult {
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return results.single().first
    }
}
