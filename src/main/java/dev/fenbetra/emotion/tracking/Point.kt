/*
 * A normalized landmark with confidence and depth. distance ignores z, and visible rejects points
 * within 0.02 of any edge.
 */
package dev.fenbetra.emotion.tracking

import kotlin.math.hypot

data class Point(
    val x: Float,
    val y: Float,
    val confidence: Float = 1f,
    val z: Float = 0f,
) {
    fun distance(other: Point) = hypot(x - other.x, y - other.y)
    fun visible(threshold: Float = 0.5f) = confidence >= threshold && x in 0.02f..0.98f && y in 0.02f..0.98f
}
