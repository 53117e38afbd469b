/*
 * Smooths each visible hand's palm position frame by frame, keyed by hand side, and adds a small
 * lead from the estimated velocity. Per-side state lives in memory between update calls, and
 * clear() resets it.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

internal class MotionFilter {
    private data class Memory(
        val time: Long,
        val raw: Point,
        val smooth: Point,
        val vx: Float,
        val vy: Float,
    )

    private val memory = mutableMapOf<HandSide, Memory>()

    fun clear() = memory.clear()

    fun update(frame: TrackingFrame): Map<HandSide, Point> {
        val visible = frame.hands.filter { it.palm.visible(0.40f) }
        /**
         * Sides not visible this frame are forgotten, so a returning hand starts fresh.
         */
        memory.keys.retainAll(visible.mapTo(mutableSetOf()) { it.side })
        return buildMap {
            visible.forEach { hand ->
                val raw = hand.palm
                val old = memory[hand.side]?.takeIf {
                    val elapsed = frame.timestampMs - it.time
                    // Memory is kept only when 1 to 200 ms old. An equal timestamp counts as new,
                    // which avoids dividing by zero seconds.
                    elapsed in 1L..200L
                }
                val seconds = if (old == null) 1f else (frame.timestampMs - old.time) / 1000f
                val speed = old?.raw?.distance(raw)?.div(seconds) ?: 0f
                // Fast hand movement gets less smoothing and therefore less latency.
                val amount = if (old == null) 1f else (.34f + speed * .18f).coerceIn(.34f, .86f)
                val point = Point(
                    if (old == null) raw.x else old.smooth.x + (raw.x - old.smooth.x) * amount,
                    if (old == null) raw.y else old.smooth.y + (raw.y - old.smooth.y) * amount,
                )
                // Velocity mixes 40% of the old value with 60% of the latest step rate.
                val vx = if (old == null) 0f else old.vx * .40f + ((point.x - old.smooth.x) / seconds) * .60f
                val vy = if (old == null) 0f else old.vy * .40f + ((point.y - old.smooth.y) / seconds) * .60f
                memory[hand.side] = Memory(frame.timestampMs, raw, point, vx, vy)
                put(
                    hand.side,
                    Point(
                        (point.x + (vx * .03f).coerceIn(-.04f, .04f)).coerceIn(0f, 1f),
                        (point.y + (vy * .03f).coerceIn(-.04f, .04f)).coerceIn(0f, 1f),
                    ),
                )
            }
        }
    }
}
