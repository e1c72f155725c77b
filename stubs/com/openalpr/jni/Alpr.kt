// Stand-in for OpenALPR's Android binding (com.openalpr.jni), which no registry here serves: plates
// are read by the text recognizer of stubs/ (Debian's tesseract-ocr), each line of text read being
// one plate candidate. It needs none of the configuration or runtime data that OpenALPR does.
package com.openalpr.jni

import android.content.Context
import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.openalpr.jni.json.JSONException

class Alpr(context: Context, configDir: String, country: String, configFile: String, runtimeDir: String) {
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Reads the picture as it is, with no turn. Throws JSONException for bytes that are no picture.
     */
    fun recognize(imageBytes: ByteArray): AlprResults {
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw JSONException("not a picture")
        val lines = recognizer.process(InputImage.fromBitmap(bitmap, 0)).result.textBlocks.flatMap { it.lines }
        return AlprResults(lines.mapNotNull { line ->
            val characters = line.text.replace(" ", "")
            // A plate's characters are letters and digits.
            if (!characters.all { it.isLetterOrDigit() }) return@mapNotNull null
            val box = line.boundingBox!!
            AlprPlateResult(
                bestPlate = AlprPlate(characters, line.confidence * 100),
                platePoints = listOf(
                    AlprCoordinate(box.left, box.top),
                    AlprCoordinate(box.right, box.top),
                    AlprCoordinate(box.right, box.bottom),
                    AlprCoordinate(box.left, box.bottom),
                ),
            )
        })
    }
}

class AlprResults(val plates: List<AlprPlateResult>)

/** platePoints run top-left, top-right, bottom-right, bottom-left. */
class AlprPlateResult(val bestPlate: AlprPlate, val platePoints: List<AlprCoordinate>)

/** overallConfidence is a percentage, from 0 to 100. */
class AlprPlate(val characters: String, val overallConfidence: Float)

class AlprCoordinate(val x: Int, val y: Int)
