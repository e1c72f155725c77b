/*
 * Holds recognized text as a tree: the full text, then blocks made of lines made of elements, with
 * each level giving its own text and optional bounding box through BoundingBoxText.
 */
package com.lanrilio.maxmobilescanner.shared

data class VisionText(
        val text: String,
        val blocks: List<Block>
) {
    data class Block(
            override val text: String,
            val lines: List<Line>,
            override val boundingBox: ScannerResult.Rect?
    ) : BoundingBoxText

    data class Line(
            override val text: String,
            val elements: List<Element>,
            override val boundingBox: ScannerResult.Rect?
    ) : BoundingBoxText

    data class Element(
            override val text: String,
            override val boundingBox: ScannerResult.Rect?
    ) : BoundingBoxText
}
