/*
 * Tests whether a moving hand and a moving ball come within a radius of each other during one
 * frame.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import kotlin.math.hypot

// Closest distance between hand and ball over the frame, using their relative motion with x scaled by the aspect ratio.
fun sweptHit(handBefore: Point, handAfter: Point, ballBefore: Point, ballAfter: Point, radius: Float, aspect: Float): Boolean {
    val ax = (handBefore.x - ballBefore.x) * aspect; val ay = handBefore.y - ballBefore.y
    val bx = (handAfter.x - ballAfter.x) * aspect; val by = handAfter.y - ballAfter.y
    val vx = bx - ax; val vy = by - ay; val denominator = vx * vx + vy * vy
    // t is the clamped time of closest approach, and with almost no relative motion the starting
    // gap is used. Going from a=(-0.2,0) to b=(0.2,0) gives t 0.5 and a gap of 0.
    val t = if (denominator < 1e-6f) 0f else (-(ax * vx + ay * vy) / denominator).coerceIn(0f, 1f)
    return hypot(ax + vx * t, ay + vy * t) <= radius
}
