/*
 * Runs a balloon that falls under gravity that grows with elapsed time. It bounces off the side
 * walls and the ceiling. On each new tracking sample, every hand's movement since the last sample
 * is tested against the balloon's movement. The first hand that meets it sets new velocities from
 * where it struck and how fast it moved. The stored hands, balloon position and sample time exist
 * only to span consecutive samples, so reset, a drop and clearInput all clear them.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.abs

class BalloonMechanic(
    emit: (GameEvent) -> Unit
) : Mechanic(emit) {
    override val title = "KEEP IT UP"
    override val hint = "Meet the falling balloon. Sweep sideways toward the bonus ring."
    var rally = 0
        private set
    var drops = 0
        private set
    var ball = Point(0.5f, 0.28f)
        private set
    var vx = 0.06f
        private set
    var vy = 0f
        private set
    var target = Point(0.17f, 0.24f)
        private set
    private var lastHit = -1_000f
    private var previous = mapOf<HandSide, Point>()
    private var previousBall = ball
    private var sampleAt = -1L

    override fun reset(frame: TrackingFrame) {
        complete = false
        rally = 0
        drops = 0
        target = Point(0.17f, 0.24f)
        lastHit = -1_000f
        dropReset()
        clearInput()
    }

    private fun dropReset() {
        ball = Point(0.5f, 0.28f)
        vx = 0.06f
        vy = 0f
    }

    override fun clearInput() {
        previous = emptyMap()
        previousBall = ball
        sampleAt = -1L
    }

    override fun update(input: GameInput) {
        // Gravity starts at 0.33 per second squared and gains 0.076 every 30 seconds, giving 0.482
        // at 60 seconds; positive vy points down the screen.
        vy += (0.33f + input.elapsedMs / 30_000f * 0.076f) * input.seconds
        val newX = ball.x + vx * input.seconds
        val newY = ball.y + vy * input.seconds
        // Hitting either side wall reverses vx and keeps 85% of its speed; hitting the ceiling
        // sends the balloon down at 45% of its speed.
        val bounced = newX < 0.055f || newX > 0.945f
        vx = if (bounced) -vx * 0.85f else vx
        ball = Point(newX.coerceIn(0.055f, 0.945f), newY.coerceAtLeast(0.055f))
        if (newY < 0.055f) vy = abs(vy) * 0.45f

        if (input.newSample) {
            // Only a balloon that is not rising fast and past the hit cooldown can be struck
            val hit = if (vy > -0.22f && input.elapsedMs - lastHit >= 185f) {
                input.hands.entries.firstOrNull { (side, point) ->
                    val before = previous[side] ?: point
                    sweptHit(before, point, previousBall, ball, 0.105f, input.aspect)
                }
            } else null
            if (hit != null) {
                val sample = previous[hit.key] ?: hit.value
                // The first sample after clearing has no earlier time, so dt falls back to one
                // second.
                val dt = if (sampleAt < 0L) 1f
                else ((input.frame.timestampMs - sampleAt) / 1_000f).coerceIn(0.03f, 0.4f)
                // A balloon 0.06 to the right of the hand gives 0.5, pushing it right.
                val centered = ((ball.x - hit.value.x) / 0.12f).coerceIn(-1f, 1f)
                vx = (vx * 0.18f + centered * 0.38f + ((hit.value.x - sample.x) / dt * 0.26f).coerceIn(-0.50f, 0.50f)).coerceIn(-0.68f, 0.68f)
                // A hand rising at 1.0 per second on a centred hit gives 0.095 + 0.39 = 0.485
                // upward speed, kept within 0.39 to 0.65.
                val strike = ((-(hit.value.y - sample.y) / dt).coerceIn(0f, 2.2f) * 0.095f + 0.39f + abs(centered) * 0.055f).coerceIn(0.39f, 0.65f)
                vy = -strike
                // The balloon is placed at least 0.035 above the striking hand.
                ball = ball.copy(y = minOf(ball.y, hit.value.y - 0.035f))
                lastHit = input.elapsedMs
                rally += 1
                // Each further hit in a rally adds 12 points on top of 100, capped at 320 from the
                // 19th hit onward.
                emit(GameEvent(100 + minOf(220, (rally - 1) * 12), "POP!"))
            }
            previous = input.hands
            previousBall = ball
            sampleAt = input.frame.timestampMs
        }

        if (sweptHit(ball, ball, target, target, 0.12f, input.aspect)) {
            // The ring jumps to the mirrored side, so 0.17 becomes 0.83.
            target = Point(1f - target.x, 0.24f)
            emit(GameEvent(250, "BONUS RING!"))
        }
        if (ball.y > 1.05f) {
            drops += 1
            rally = 0
            emit(GameEvent(0, "NEW BALLOON", false))
            dropReset()
            clearInput()
        }
    }
}
