/*
 * Runs a target-touch game in which the cursor, landmark 8 of the hand from nextHand, must stay
 * within targetRadius of a star for three accepted samples. A streak-scaled event is then emitted,
 * and a new star is placed away from both the cursor and the old star. Updates without a new,
 * strictly later timestamp are ignored. Losing the hand calls clearInput, which restarts the hold
 * count, and targetStatus doubles as the hint text.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

class StarTouchMechanic(private val random: Random, emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title = "STAR TOUCH"
    var target = Point(0.5f, 0.45f)
        private set
    var cursor: Point? = null
        private set
    val targetRadius = 0.11f
    var insideTarget = false
        private set
    var collected = 0
        private set
    var streak = 0
        private set
    var targetStatus = "MOVE TO STAR"
        private set
    var waitingForConfirmation = false
        private set
    private var insideSamples = 0
    private var lastSampleAt = -1L
    override val hint get() = targetStatus

    /**
     * No frame aspect is available here, so spawnTarget assumes 16:9. The status is set last
     * because clearInput writes its lost-tracking text.
     */
    override fun reset(frame: TrackingFrame) { complete = false; collected = 0; streak = 0; lastSampleAt = -1L; spawnTarget(null, 16f / 9f); clearInput(); targetStatus = "MOVE TO STAR" }
    override fun clearInput() { cursor = null; insideTarget = false; insideSamples = 0; waitingForConfirmation = false; targetStatus = "TRACKING LOST — HOLD ON STAR TO CONFIRM" }
    override fun update(input: GameInput) {
        if (!acceptSample(input)) return

        val hand = input.nextHand()
        val point = hand?.nextLandmark(Hand.INDEX_TIP) ?: run { clearInput(); return }
        cursor = point
        insideTarget = nextDistance(point, target, input.aspect) <= targetRadius
        if (!insideTarget) {
            insideSamples = 0; waitingForConfirmation = false
            targetStatus = "MOVE TO STAR"
            return
        }
        insideSamples++; waitingForConfirmation = true
        // Hold progress counts samples, not time, for example "HOLD ON STAR 2/3".
        targetStatus = "HOLD ON STAR ${insideSamples.coerceAtMost(STAR_CONFIRM_SAMPLES)}/$STAR_CONFIRM_SAMPLES"
        if (insideSamples < STAR_CONFIRM_SAMPLES) return

        collected++; streak++
        emit(GameEvent(110 + 12 * (streak - 1).coerceAtMost(10), "STAR!"))
        spawnTarget(point, input.aspect)
        insideTarget = false; insideSamples = 0; waitingForConfirmation = false
        targetStatus = "MOVE TO NEW STAR"
    }

    /**
     * Rejects repeated or out-of-order timestamps, so one camera frame cannot count twice toward
     * the hold.
     */
    private fun acceptSample(input: GameInput): Boolean { if (!input.newSample) return false; val t = input.frame.timestampMs; if (t <= lastSampleAt) return false; lastSampleAt = t; return true }

    /**
     * Draws up to 11 random candidates within x 0.25–0.75 and y 0.28–0.72, and takes the first
     * that is at least 0.26 from the cursor and 0.18 from the current star.
     */
    private fun spawnTarget(exclude: Point?, aspect: Float) {
        var next = starCenteredTarget()
        repeat(10) {
            if ((exclude == null || nextDistance(next, exclude, aspect) >= 0.26f)
                && nextDistance(next, target, aspect) >= 0.18f
            ) {
                target = next
                return
            }
            next = starCenteredTarget()
        }
        // The candidate drawn on the last pass has not been tested yet, so it is checked here.
        val blockedByCursor = exclude != null && nextDistance(next, exclude, aspect) < 0.26f
        val blockedByCurrent = nextDistance(next, target, aspect) < 0.18f
        // No random candidate fit: take the fixed spot farthest from both cursor and current star.
        next = if (blockedByCursor || blockedByCurrent) {
            // Picks the fallback whose nearer obstacle is farthest away; with no cursor, only the
            // current star counts.
            STAR_FALLBACKS.maxBy { safe ->
                minOf(
                    exclude?.let { nextDistance(safe, it, aspect) } ?: 1f,
                    nextDistance(safe, target, aspect)
                )
            }
        } else {
            next
        }
        target = next
    }
    private fun starCenteredTarget(): Point = Point(random.nextFloat() * 0.50f + 0.25f, random.nextFloat() * 0.44f + 0.28f)

    companion object {
        private const val STAR_CONFIRM_SAMPLES = 3
        private val STAR_FALLBACKS = listOf(
            Point(0.27f, 0.30f), Point(0.73f, 0.30f),
            Point(0.27f, 0.70f), Point(0.73f, 0.70f),
            Point(0.50f, 0.50f)
        )
    }
}
