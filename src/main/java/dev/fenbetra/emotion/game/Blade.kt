/*
 * Groups the elbow, wrist and tip points that place a blade.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class Blade(
    val elbow: Point,
    val wrist: Point,
    val tip: Point
)
