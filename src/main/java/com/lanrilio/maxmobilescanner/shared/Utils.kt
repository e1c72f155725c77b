/*
 * Rotates normalized scanner rects about the centre and runs suspending code with a time limit;
 * rotation splits a rect into corner points, shifts, rotates and unshifts them, then rebuilds the
 * rect.
 */
package com.lanrilio.maxmobilescanner.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.math.cos
import kotlin.math.sin

@Throws(InterruptedException::class)
fun <T> runTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T) =
    runBlocking { withTimeout(timeMillis, block) }


// Rotates a normalized rect around the center point (0.5, 0.5)
fun ScannerResult.Rect.rotate(degrees: Int): ScannerResult.Rect {
    val rad: Double = degrees.toDouble() / 180 * Math.PI
    val matrix: Array<Array<Double>> = arrayOf(
        arrayOf(cos(rad), -sin(rad)),
        arrayOf(sin(rad), cos(rad))
    )


    // At 90 degrees the matrix maps (x, y) to (-y, x), so a rect spanning 0.1..0.3 by 0.2..0.4
    // becomes 0.6..0.8 by 0.1..0.3.
    return toPoints().map { it.add(-0.5f) }.map { it.rotate(matrix) }.map { it.add(0.5f) }.toRect()
}

fun Point.rotate(matrix: Array<Array<Double>>): Point {
    return Point(
        (this.x * matrix[0][0] + this.y * matrix[0][1]).toFloat(),
        (this.x * matrix[1][0] + this.y * matrix[1][1]).toFloat()
    )
}

fun ScannerResult.Rect.toPoints(): List<Point> {
    return listOf(
        Point(this.left, this.top),
        Point(this.right, this.top),
        Point(this.left, this.bottom),
        Point(this.right, this.bottom)
    )
}

fun List<Point>.toRect(): ScannerResult.Rect {
    // Sorting by y then x puts the top-left corner first and the bottom-right corner last.
    val points = this.sortedWith(compareBy({ it.y }, { it.x }))
    return ScannerResult.Rect(
        points[0].x,
        points[0].y,
        points[3].x,
        points[3].y
    )
}

fun Point.add(value: Float): Point {
    return Point(
        this.x + value,
        this.y + value
    )
}
