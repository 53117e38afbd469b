/*
 * Reads hand landmarks only when they are confident and finite, estimates a hand's size from its
 * wrist-to-knuckle distances, and measures distances with an aspect correction. handScale is built
 * on landmark(), so any dropped knuckle is left out of the average.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.Point
import kotlin.math.hypot

private const val LANDMARK_CONFIDENCE = 0.40f

internal fun Hand.landmark(index: Int): Point? =
    landmarks.getOrNull(index)?.takeIf {
        it.confidence >= LANDMARK_CONFIDENCE &&
            it.x.isFinite() &&
            it.y.isFinite()
    }

internal fun Hand.handScale(): Float? {
    // Landmark 0 is the wrist; 5, 9, 13 and 17 are the finger knuckles.
    val wrist = landmark(0) ?: return null
    val knuckles = listOf(5, 9, 13, 17)
        .mapNotNull { landmark(it) }
    // At least two of the four knuckles must be usable, so one missing knuckle still gives a
    // scale.
    if (knuckles.size < 2) return null
    val distances = knuckles.map(wrist::distance)
    val average = distances.average().toFloat()
    // An average of 0.025 or less is treated as no usable scale and yields null.
    return average.takeIf { it > 0.025f }
}

/**
 * Only the x difference is multiplied by aspect before the hypotenuse is taken.
 */
internal fun aspectDistance(a: Point, b: Point, aspect: Float): Float =
    hypot((a.x - b.x) * aspect, a.y - b.y)

/**
 * Takes the first hand with exactly 21 landmarks.
 */
internal fun GameInput.usableHand(): Hand? =
    frame.hands.firstOrNull { it.landmarks.size == 21 }
