/*
 * Circular pit given by a centre point and a radius.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class MazePit(val point: Point, val radius: Float)
