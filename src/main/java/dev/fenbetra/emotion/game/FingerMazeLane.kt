/*
 * Describes a lane as two end points plus a radius.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class FingerMazeLane(
    val from: Point,
    val to: Point,
    val radius: Float,
)
