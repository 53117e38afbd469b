/*
 * One fruit or bomb whose position and vertical speed can change while its horizontal speed stays
 * fixed.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class Fruit(
    val id: Int,
    var point: Point,
    val vx: Float,
    var vy: Float,
    val bomb: Boolean,
    val color: Int,
    val radius: Float = 0.045f,
)
