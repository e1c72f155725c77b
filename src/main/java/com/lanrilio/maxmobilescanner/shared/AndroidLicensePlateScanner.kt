/*
 * Recognises license plates in encoded image bytes with OpenALPR and returns either one plate's
 * characters or an error. The engine is built on the first processImage call, using a config file
 * and runtime data under the app's data directory. processImage ranks the detected plates by the
 * area from getSize and keeps the largest one above the confidence floor. It turns exceptions into
 * error results.
 */
package com.lanrilio.maxmobilescanner.shared

import android.content.Context
import com.openalpr.jni.Alpr
import com.openalpr.jni.AlprPlateResult
import com.openalpr.jni.json.JSONException
import java.io.File

internal class AndroidLicensePlateScanner(private val context: Context) : LicensePlateScanner {
    companion object {
        private const val CONF_FILE = "openalpr.conf"
        private const val RUNTIME_DATA = "runtime_data"
    }

    /**
     * Created once, on first access, and reused by every later processImage call on this instance.
     */
    private val recognizer: Alpr by lazy {
        val dataPath = context.applicationInfo.dataDir + File.separatorChar + RUNTIME_DATA
        val conf = dataPath + File.separatorChar + CONF_FILE

        Alpr(context, context.applicationInfo.dataDir, Constants.LICENSE_PLATE_COUNTRY, conf, dataPath)
    }

    override fun processImage(imageData: ByteArray): LicensePlateScannerResult = try {
        // Picks the largest plate whose best candidate's confidence (0 to 100) is above the minimum,
        // 80 percent. For example, an area-5000 plate at 60 loses to an area-1200 plate at 90.
        recognizer.recognize(imageData)
            .plates
            ?.sortedBy { plateResult -> plateResult.getSize() }
            ?.lastOrNull { plateResult -> plateResult.bestPlate.overallConfidence > Constants.LICENSE_PLATE_MIN_CONFIDENCE * 100 }
            ?.bestPlate?.characters?.run { LicensePlateScannerResult.Success(this) }
            ?: LicensePlateScannerResult.Error(LicensePlateScannerError.NO_PLATES_DETECTED)
    } catch (exception: JSONException) {
        // JSON parse failures from the engine are reported as bad input; any other exception is
        // reported the same as finding no plate.
        LicensePlateScannerResult.Error(LicensePlateScannerError.WRONG_INPUT)
    } catch (exception: Exception) {
        LicensePlateScannerResult.Error(LicensePlateScannerError.NO_PLATES_DETECTED)
    }

    /**
     * Area of the box spanned by outline corners 0 and 2; for example, (10,20) and (110,70) give
     * 100 * 50 = 5000. If either corner is missing the area is 0, so that plate sorts first.
     */
    private fun AlprPlateResult.getSize(): Double {
        val point1 = this.platePoints.getOrNull(0) ?: return 0.0
        val point2 = this.platePoints.getOrNull(2) ?: return 0.0
        return (point2.x - point1.x).toDouble() * (point2.y - point1.y)
    }
}
