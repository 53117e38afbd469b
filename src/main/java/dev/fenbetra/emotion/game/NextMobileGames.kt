/*
 * Looser hand helpers: landmarks pass at 0.35 confidence with no finiteness check, and hands need
 * 21 or more landmarks plus a confident palm. A point can be clamped inside screen margins, and
 * tracked gestures can be mapped to game hand shapes.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.HandGesture
import dev.fenbetra.emotion.tracking.Point
import kotlin.math.hypot

private const val NEXT_LANDMARK_CONFIDENCE = 0.35f

internal fun Hand.nextLandmark(index: Int): Point? =
    landmarks.getOrNull(index)?.takeIf { it.confidence >= NEXT_LANDMARK_CONFIDENCE }

internal fun GameInput.nextHand(): Hand? =
    frame.hands.firstOrNull { it.landmarks.size >= 21 && it.palm.confidence >= NEXT_LANDMARK_CONFIDENCE }

internal fun nextDistance(a: Point, b: Point, aspect: Float): Float =
    hypot((a.x - b.x) * aspect, a.y - b.y)

/**
 * Keeps x within 0.04..0.96 and y within 0.06..0.94, carrying confidence and z over unchanged.
 */
internal fun Point.keepOnScreen(): Point = Point(
    x.coerceIn(0.04f, 0.96f),
    y.coerceIn(0.06f, 0.94f),
    confidence,
    z,
)

internal fun HandGesture.asHandShape(): HandShape? = when (this) {
    HandGesture.FIST -> HandShape.FIST
    HandGesture.ONE_FINGER -> HandShape.ONE
    HandGesture.TWO_FINGERS -> HandShape.TWO
    HandGesture.THREE_FINGERS -> HandShape.THREE
    HandGesture.OPEN_PALM -> HandShape.OPEN
    // An unrecognised gesture maps to null, so callers get no shape.
    HandGesture.UNKNOWN -> null
}
