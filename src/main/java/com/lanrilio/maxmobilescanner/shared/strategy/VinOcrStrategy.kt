/*
 * Finds a VIN in one camera frame by running text recognition on the same bytes at four extra
 * rotations and pulling 17-character word runs out of the recognized text. processImage runs
 * everything under a timeout and reports null or any exception as NoBarcodesDetected.
 * textVinProcessing tries three stages in order: line candidates that validate as read, line
 * candidates that validate after up to CORRECTS_LIMIT look-alike substitutions, and finally
 * exact-length elements returned flagged invalid. Candidates keep a centre-first order, and
 * createSuccessResult turns the first into the result and the rest into distinct alternatives.
 */
package com.lanrilio.maxmobilescanner.shared.strategy

import com.lanrilio.maxmobilescanner.shared.BoundingBoxText
import com.lanrilio.maxmobilescanner.shared.Constants
import com.lanrilio.maxmobilescanner.shared.IVinValidator
import com.lanrilio.maxmobilescanner.shared.MlKitUtils
import com.lanrilio.maxmobilescanner.shared.Point
import com.lanrilio.maxmobilescanner.shared.ScannerError
import com.lanrilio.maxmobilescanner.shared.ScannerResult
import com.lanrilio.maxmobilescanner.shared.TextRecognizer
import com.lanrilio.maxmobilescanner.shared.ValidationResult
import com.lanrilio.maxmobilescanner.shared.VisionText
import com.lanrilio.maxmobilescanner.shared.elements
import com.lanrilio.maxmobilescanner.shared.lines
import com.lanrilio.maxmobilescanner.shared.runTimeout
import kotlin.math.abs

class VinOcrStrategy(
    private val textRecognizer: TextRecognizer,
    private val vinValidator: IVinValidator,
    private val mlKitUtils: MlKitUtils,
) : ScannerStrategy {

    override fun processImage(
        imageData: ByteArray,
        rotationDegrees: Int,
    ): ScannerResult {
        return try {
            runTimeout(Constants.VIN_RECOGNITION_TIMEOUT_MILLIS) {
                // Results from all four orientations are merged, so one printed VIN can yield a
                // candidate per orientation; createSuccessResult later removes the duplicate
                // texts.
                val visionTexts = listOfOrientations.map {
                    val inputImage = mlKitUtils.convertToInputImage(imageData, rotationDegrees, it)
                    textRecognizer.processImage(inputImage)
                }

                textVinProcessing(visionTexts) ?: ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
            }
        } catch (e: Exception) {
            // Any Exception from image conversion, recognition or the timeout helper is reported
            // exactly like finding nothing.
            ScannerResult.Error(value = ScannerError.NoBarcodesDetected)
        }
    }


    private fun getMatchedLines(visionText: VisionText): List<BoundingBoxText> {
        // Spaces are stripped first so a VIN broken into words on one line can still match. The
        // unanchored pattern returns every non-overlapping 17-character run, so a 34-character run
        // gives two candidates.
        return visionText.lines.map { it.copy(text = it.text.replace(" ", "")) }.filter { it.text.length >= IVinValidator.VIN_LENGTH }
            .map { SimpleBoundingBoxText(it.text, it.boundingBox) }
            .flatMap { matches(it, VIN_REGEX_PATTERN) }
    }

    private fun getMatchedElements(visionText: VisionText): List<BoundingBoxText> {
        // Unlike lines, the anchored pattern accepts only an element that is exactly 17 word
        // characters once spaces are removed.
        return visionText.elements.map { it.copy(text = it.text.replace(" ", "")) }.filter { it.text.length >= IVinValidator.VIN_LENGTH }
            .map { SimpleBoundingBoxText(it.text, it.boundingBox) }
            .flatMap { matches(it, "^$VIN_REGEX_PATTERN$") }
    }

    private fun textVinProcessing(visionTexts: List<VisionText>): ScannerResult.Vin? {
        val matchedVins = visionTexts.flatMap { getMatchedLines(it) }

        // Candidates closest to the horizontal, then vertical, center come first
        val sortedMatchedVins = matchedVins.sortedWith(
            compareBy(
                { abs((it.boundingBox?.getCenter()?.x ?: 0f) - 0.5f) },
                { abs((it.boundingBox?.getCenter()?.y ?: 0f) - 0.5f) },
            )
        )

        // Validation runs on the uppercased text, and filter keeps the centre-first order. A
        // candidate with no box is treated as centred at 0, so it sits 0.5 from centre on each
        // axis.
        val suitableVins = sortedMatchedVins.filter { vinValidator.validate(it.text.uppercase()) == ValidationResult.Success }
        if (suitableVins.isNotEmpty()) {
            return createSuccessResult(suitableVins, false)
        }

        // Each set also holds the uncorrected text. distinctBy uses CorrectedVin equality, which
        // is text only, so the first occurrence keeps its box and indices.
        val correctedVins = sortedMatchedVins.flatMap {
            getAllCorrections(
                CorrectedVin(it.text, emptyList(), it.boundingBox),
                CORRECTS_LIMIT
            )
        }.distinctBy { it }

        // sortedBy is stable, so among candidates with the same number of substitutions the
        // centre-first order still decides.
        val suitableCorrections = correctedVins.filter { vinValidator.validate(it.text.uppercase()) == ValidationResult.Success }
            .sortedBy { it.correctionIndices.size }

        return if (suitableCorrections.isEmpty()) {
            // This last stage skips validation, so its result is passed with invalid set to true.
            createSuccessResult(
                visionTexts.flatMap { getMatchedElements(it) }
                    .flatMap { matches(it, "^$VIN_REGEX_PATTERN$") },
                true
            )
        } else {
            createSuccessResult(suitableCorrections, false)
        }
    }

    /**
     * Builds every text reachable by changing at most correctsLimit positions. Each new change
     * must lie after the last changed index, so a combination is produced once and not once per
     * ordering. Example: if corrections are at 2 and 5, the search resumes at 6. A third change is
     * added without recursing. An 'S' branches twice, to '5' and '3'.
     */
    private fun getAllCorrections(vin: CorrectedVin, correctsLimit: Int): Collection<CorrectedVin> {
        val correctedVins = mutableSetOf(vin)

        val correctionStartIndex = (vin.correctionIndices.lastOrNull()?.plus(1)) ?: 0

        for (i in correctionStartIndex until vin.text.length) {
            val charCorrection = secondaryReplacementList.filter { it.first == vin.text[i] }
            val corrections = vin.correctionIndices + i

            for (correctionChar in charCorrection) {
                val correctedVinText = vin.text.replaceRange(i, i + 1, correctionChar.second.toString())
                val correctedVin = CorrectedVin(correctedVinText, corrections, vin.boundingBox)

                if (corrections.size < correctsLimit) {
                    correctedVins.addAll(getAllCorrections(correctedVin, correctsLimit))
                } else {
                    correctedVins.add(correctedVin)
                }
            }
        }

        return correctedVins
    }

    /**
     * Returns null for an empty list so the caller can fall through to the next stage or to the
     * error. Alternatives are uppercased, de-duplicated and exclude the main text.
     */
    private fun createSuccessResult(vins: List<BoundingBoxText>, invalid: Boolean): ScannerResult.Vin? {
        if (vins.isEmpty()) return null

        val vin = vins.first()
        val additionalVins = if (vins.size > 1) {
            vins.subList(1, vins.size)
                .map { it.text.uppercase() }
                .distinct()
                .filter { it != vin.text.uppercase() }
        } else {
            emptyList()
        }

        return ScannerResult.Vin(
            vin.text.uppercase(),
            invalid,
            vin.boundingBox,
            additionalVins,
        )
    }

    /**
     * Midpoint of the rect. For example, left 0.2 and right 0.6 give x 0.4, which is 0.1 from the
     * 0.5 used in sorting.
     */
    private fun ScannerResult.Rect.getCenter(): Point {
        return Point((this.left + this.right) / 2f, (this.top + this.bottom) / 2f)
    }

    /**
     * Compares by both text and box, so identical text read at different positions stays separate
     * until createSuccessResult compares the texts.
     */
    private data class SimpleBoundingBoxText(
        override val text: String,
        override val boundingBox: ScannerResult.Rect?,
    ) : BoundingBoxText {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SimpleBoundingBoxText) return false

            if (text != other.text) return false
            if (boundingBox != other.boundingBox) return false

            return true
        }

        override fun hashCode(): Int {
            var result = text.hashCode()
            result = 31 * result + (boundingBox?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * correctionIndices lists the substituted positions in increasing order. getAllCorrections
     * continues after the last one, and valid results are ranked by how many there are.
     */
    data class CorrectedVin(
        override val text: String,
        val correctionIndices: List<Int>,
        override val boundingBox: ScannerResult.Rect?,
    ) : BoundingBoxText {
        // Identity is the text only, so the same correction reached by different paths is kept once
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CorrectedVin) return false

            if (text != other.text) return false

            return true
        }

        override fun hashCode(): Int {
            return text.hashCode()
        }
    }

    private fun matches(boundingBoxText: BoundingBoxText, pattern: String): List<BoundingBoxText> {
        // Each match has the mandatory look-alikes swapped, so a read 'O' comes out as '0' before
        // validation.
        return pattern.toRegex().findAll(boundingBoxText.text).map {
            SimpleBoundingBoxText(
                it.value.map { char -> mandatoryReplacementMap.getOrElse(char) { char } }.joinToString(""),
                boundingBoxText.boundingBox,
            )
        }.toList()
    }

    companion object {
        /**
         * Maximum number of substitutions getAllCorrections makes in one candidate.
         */
        private const val CORRECTS_LIMIT = 3
        /**
         * \w also admits lowercase letters and underscore, and case is normalised later by
         * uppercase().
         */
        private const val VIN_REGEX_PATTERN = "[\\d\\w]{17}"

        /**
         * Each angle is passed to convertToInputImage along with the frame's rotationDegrees,
         * which costs four recognitions per frame.
         */
        val listOfOrientations = listOf(
            0,
            90,
            180,
            270,
        )

        // Characters never valid in a VIN, always replaced by their look-alike digit
        private val mandatoryReplacementMap = hashMapOf(
            'I' to '1',
            'O' to '0',
            'Q' to '0',
            'i' to '1',
            'o' to '0',
            'q' to '9',
            'l' to '1',
        )

        // Common OCR confusions, tried only when no candidate validates as is
        private val secondaryReplacementList = listOf(
            'E' to 'F',
            'F' to 'E',
            'S' to '5',
            's' to '5',
            'S' to '3',
            's' to '3',
            'A' to '4',
            'j' to '1',
            'L' to '1',
            'B' to '8',
            'b' to '6',
            'R' to '8',
            'G' to '6',
            'G' to 'C',
            'T' to '1',
            't' to '1',
            'C' to 'G',
            'g' to '9',
            'Z' to '2',
            'z' to '2',
            'c' to '0',
            'C' to '0',
            '6' to 'G',
        )
    }
}
