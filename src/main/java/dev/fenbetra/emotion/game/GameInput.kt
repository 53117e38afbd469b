/*
 * Bundles one update's timing, tracking frame, per-hand positions and aspect ratio.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

data class GameInput(
    val dtMs: Float,
    val elapsedMs: Float,
    val newSample: Boolean,
    val frame: TrackingFrame,
    val hands: Map<HandSide, Point>,
    val aspect: Float,
) {
    /**
     * Converts the millisecond step to seconds, so 16 ms gives 0.016.
     */
    val seconds: Float get() = dtMs / 1000f
}
