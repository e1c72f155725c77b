package com.lanrilio.maxmobilescanner.shared

/**
 * Flattens blocks into lines, then elements, keeping their given order.
 */
val VisionText.elements
    get() = blocks.flatMap { it.lines.flatMap { line -> line.elements } }

val VisionText.lines
    get() = blocks.flatMap { it.lines }
