/*
 * Trains a two-step pinch. On each new sample, the thumb-to-index distance is divided by hand
 * scale. The player first holds that ratio at or above 0.58 to arm, then holds it at or below 0.40
 * with the fingertip or the pinch midpoint inside the bubble's halo to pop it. A bubble left for
 * 5.5 seconds counts as a miss and respawns, progress reports whichever hold is filling, and
 * clearInput drops partial holds when the hand is lost.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

/**
 * Motion-selection trainer: the index fingertip aims, and after opening thumb
 * and index, a pinch held over the bubble pops it.
 */
class PinchPopMechanic(
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {

    override val title = "PINCH POP"
    override val hint =
        "Aim with your index fingertip. Open thumb and index, then pinch on the bubble."

    var target = Point(0.5f, 0.45f)
        private set
    var cursor: Point? = null
        private set
    var pinchRatio: Float? = null
        private set
    var streak = 0
        private set
    var misses = 0
        private set
    val targetRadius = 0.125f
    /**
     * Alignment uses this halo, 1.4 times the drawn radius (0.175), so the aim does not have to be
     * exact.
     */
    val targetHaloRadius = targetRadius * 1.4f

    var armed = false
        private set
    private var openHoldMs = 0f
    private var pinchHoldMs = 0f
    private var openCandidate = false
    private var pinchCandidate = false
    private var targetAgeMs = 0f
    /**
     * clearInput resets this value, so the first sample after the hand is lost adds no hold time.
     */
    private var lastSampleAt = -1L

    override val progress: Float
        get() = if (armed) {
            (pinchHoldMs / PINCH_HOLD_MS).coerceIn(0f, 1f)
        } else {
            (openHoldMs / OPEN_HOLD_MS).coerceIn(0f, 1f)
        }

    override fun reset(frame: TrackingFrame) {
        complete = false
        streak = 0
        misses = 0
        spawnTarget()
        clearInput()
    }

    override fun clearInput() {
        cursor = null
        pinchRatio = null
        armed = false
        openHoldMs = 0f
        pinchHoldMs = 0f
        openCandidate = false
        pinchCandidate = false
        lastSampleAt = -1L
    }

    override fun update(input: GameInput) {
        // Bubble age advances on every update, including updates without a new sample.
        targetAgeMs += input.dtMs
        if (targetAgeMs >= 5_500f) {
            misses += 1
            streak = 0
            emit(GameEvent(0, "BUBBLE MISSED", success = false))
            spawnTarget()
            clearInput()
            return
        }
        if (!input.newSample) return

        // The first hand accepted by TrackingReadiness.pinchHand is used; a missing landmark or
        // scale clears all holds.
        val hand = input.frame.hands.firstOrNull { TrackingReadiness.pinchHand(it) }
        val thumb = hand?.landmark(4)
        val index = hand?.landmark(Hand.INDEX_TIP)
        val scale = hand?.handScale()
        if (hand == null || thumb == null || index == null || scale == null) {
            clearInput()
            return
        }

        val dtMs = sampleDelta(input.frame.timestampMs)
        cursor = index
        val ratio = thumb.distance(index) / scale
        pinchRatio = ratio

        if (!armed) {
            pinchCandidate = false
            pinchHoldMs = 0f
            if (ratio >= OPEN_LEVEL) {
                // The first qualifying sample only starts the hold at zero, so arming needs at
                // least two samples spanning 110 ms.
                if (openCandidate) openHoldMs += dtMs else {
                    openCandidate = true
                    openHoldMs = 0f
                }
                if (openHoldMs >= OPEN_HOLD_MS) {
                    armed = true
                    openCandidate = false
                    openHoldMs = 0f
                }
            } else {
                openCandidate = false
                openHoldMs = 0f
            }
            return
        }

        val pinchMid = Point((index.x + thumb.x) / 2f, (index.y + thumb.y) / 2f)
        // The closer of the fingertip and the thumb-index midpoint is compared, so a pinch counts
        // when either one is over the bubble.
        val aligned = minOf(
            aspectDistance(index, target, input.aspect),
            aspectDistance(pinchMid, target, input.aspect),
        ) <= targetHaloRadius

        if (ratio <= PINCH_LEVEL && aligned) {
            if (pinchCandidate) pinchHoldMs += dtMs else {
                pinchCandidate = true
                pinchHoldMs = 0f
            }
            if (pinchHoldMs >= PINCH_HOLD_MS) {
                streak += 1
                // Points grow by 15 per streak step for up to ten steps: the first pop gives 120,
                // the eleventh and later give 270.
                emit(GameEvent(120 + 15 * (streak - 1).coerceAtMost(10), "POP!"))
                spawnTarget()
                // After a pop, the player must open the hand again before the next bubble can pop.
                armed = false
                openCandidate = false
                pinchCandidate = false
                openHoldMs = 0f
                pinchHoldMs = 0f
            }
        } else {
            pinchCandidate = false
            pinchHoldMs = 0f
            if (ratio >= OPEN_LEVEL) openCandidate = false
        }
    }

    /**
     * Gaps are capped at 120 ms, so a delayed sample advances a hold by at most that amount.
     */
    private fun sampleDelta(timestampMs: Long): Float {
        val previous = lastSampleAt
        lastSampleAt = timestampMs
        return when {
            previous < 0L -> 0f
            timestampMs <= previous -> 0f
            else -> (timestampMs - previous).coerceAtMost(120L).toFloat()
        }
    }

    private fun spawnTarget() {
        // The bubble spawns in the middle band, with x from 0.30 to 0.70 and y from 0.40 to 0.65.
        target = Point(0.30f + 0.40f * random.nextFloat(), 0.40f + 0.25f * random.nextFloat())
        targetAgeMs = 0f
    }

    companion object {
        private const val OPEN_LEVEL = 0.58f
        private const val PINCH_LEVEL = 0.40f
        private const val OPEN_HOLD_MS = 110f
        private const val PINCH_HOLD_MS = 90f
    }
}
