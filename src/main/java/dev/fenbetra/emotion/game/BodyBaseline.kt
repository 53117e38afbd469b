/*
 * Holds one body pose reference: the shoulder and hip midpoints plus the torso width and height.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class BodyBaseline(
    val shoulder: Point,
    val hip: Point,
    val width: Float,
    val height: Float,
)
