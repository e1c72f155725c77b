/*
 * Checks the geometry helpers: normalized rectangles turning and comparing, ML Kit text boxes
 * becoming fractions of the upright frame, and the aspect-ratio pick.
 */
package com.lanrilio.maxmobilescanner.shared

import android.graphics.Bitmap
import android.graphics.Rect
import com.lanrilio.maxmobilescanner.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeometryTest {

    @Test
    fun rectTurnsAboutTheCentreAndComparesRounded() {
        // Turning by 90 moves the top-left quarter to the top-right quarter, and turning by 180
        // moves it to the bottom-right.
        assertEquals(ScannerResult.Rect(0.5f, 0f, 1f, 0.5f), ScannerResult.Rect(0f, 0f, 0.5f, 0.5f).rotate(90))
        assertEquals(ScannerResult.Rect(0.5f, 0.5f, 1f, 1f), ScannerResult.Rect(0f, 0f, 0.5f, 0.5f).rotate(180))
        assertEquals(ScannerResult.Rect(0.101f, 0.2f, 0.3f, 0.4f), ScannerResult.Rect(0.104f, 0.2f, 0.3f, 0.4f))
        assertEquals(ScannerResult.Rect(0.101f, 0.2f, 0.3f, 0.4f).hashCode(), ScannerResult.Rect(0.104f, 0.2f, 0.3f, 0.4f).hashCode())
        // 0.101 and 0.104 compare equal and have equal hashes, while 0.106 differs from 0.101.
        assertNotEquals(ScannerResult.Rect(0.101f, 0.2f, 0.3f, 0.4f), ScannerResult.Rect(0.106f, 0.2f, 0.3f, 0.4f))
    }

    @Test
    fun textBoxesBecomeFractionsOfTheUprightFrame() {
        val bitmap = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888)
        val upright = AndroidInputImage(com.google.mlkit.vision.common.InputImage.fromBitmap(bitmap, 90), 90)
        // Pixels are divided by the upright size: 27/108 is 0.25, 54/108 is 0.5 and 96/192 is 0.5.
        AndroidTextRecognizer().run {
            // At 90 degrees the upright frame is 108 wide and 192 high.
            assertEquals(ScannerResult.Rect(0.25f, 0f, 0.5f, 0.5f), Rect(27, 0, 54, 96).toPercentRect(upright))
            // Read at 90 from a frame whose own rotation is 0, the box is turned back by 90.
            val turned = AndroidInputImage(com.google.mlkit.vision.common.InputImage.fromBitmap(bitmap, 90), 0)
            // Turned back a quarter, x from 0.25 to 0.5 becomes y from 0.5 to 0.75, and y from 0
            // to 0.5 becomes x from 0 to 0.5.
            assertEquals(ScannerResult.Rect(0f, 0.5f, 0.5f, 0.75f), Rect(27, 0, 54, 96).toPercentRect(turned))
        }
    }

    @Test
    fun aspectRatioPicksTheCloserOfFourThreeAndSixteenNine() {
        // 1920/1080 is about 1.78, nearer 16:9, and gives 1 in either order. 640/480 is 1.33,
        // exactly 4:3, and gives 0.
        assertEquals(1, AspectRatio.calculateOptimalAspectRatio(1920, 1080))
        assertEquals(1, AspectRatio.calculateOptimalAspectRatio(1080, 1920))
        assertEquals(0, AspectRatio.calculateOptimalAspectRatio(640, 480))
    }
}
