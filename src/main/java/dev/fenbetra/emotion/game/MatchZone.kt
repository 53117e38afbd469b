/*
 * Describes a circular target at a point, optionally limited to one hand side.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point

data class MatchZone(
    val point: Point,
    val side: HandSide?,
    val radius: Float = 0.13f,
)
