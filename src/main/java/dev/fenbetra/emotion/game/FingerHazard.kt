/*
 * Describes a circular hazard as a center point and a radius that defaults to 0.085.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class FingerHazard(
    val center: Point,
    val radius: Float = 0.085f,
)
