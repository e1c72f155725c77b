// Stand-in for ML Kit's text recognition client: ML Kit's recognizer is an Android-native library
// that cannot load on the JVM, so stubs/ runs Debian's tesseract-ocr as a process on the upright
// picture and builds blocks, lines and words from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {

    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(recognize(image.upright()))
    } catch (exception: Exception) {
        Tasks.forException(exception)
    }

    private class Word(val block: Int, val line: String, val text: String, val box: Rect, val confidence: Float)

    private fun recognize(bitmap: Bitmap): Text {
        val png = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
        // Like ML Kit, it reads upright text only: tesseract's automatic layout would also read
        // lines turned sideways, so the picture is read as one block of lines (psm 6). One thread
        // is quicker than several on pictures this small.
        val process = ProcessBuilder("tesseract", "stdin", "stdout", "-l", "eng", "--psm", "6", "tsv")
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        process.outputStream.use { it.write(png) }
        val tsv = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { "tesseract failed" }

        // Columns: level page block paragraph line word left top width height conf text.
        val words = tsv.drop(1).map { it.split('\t') }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            .map {
                val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
                Word(it[2].toInt(), "${it[2]}.${it[3]}.${it[4]}", it[11].trim(), Rect(left, top, left + width, top + height), it[10].toFloat() / 100f)
            }
        val blocks = words.groupBy { it.block }.values.map { blockWords ->
            val lines = blockWords.groupBy { it.line }.values.map { lineWords ->
                Text.Line(
                    text = lineWords.joinToString(" ") { it.text },
                    boundingBox = union(lineWords),
                    confidence = lineWords.map { it.confidence }.average().toFloat(),
                    elements = lineWords.map { Text.Element(it.text, Rect(it.box)) },
                )
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, union(blockWords), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    private fun union(words: List<Word>) = Rect(words.first().box).apply { words.forEach { union(it.box) } }
}
