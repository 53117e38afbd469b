/*
 * Runs a round-based hand-shape game in which each new tracking sample classifies the usable hand
 * by counting extended fingers. The target shape must stay detected across consecutive samples
 * until 360 ms of sample time builds up. On success the streak rises, an event is emitted, a
 * different random target is picked and input pauses for 220 ms. reset starts a run, and
 * clearInput drops any partial hold.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

class HandShapesMechanic(
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
    var targetShape = HandShape.ONE
        private set
    var streak = 0
        private set
    var detectedShape: HandShape? = null
        private set
    var holdMs = 0f
        private set
    private var candidate: HandShape? = null
    private var roundDelayMs = 0f
    private var lastSampleAt = -1L

    override val title = "HAND SHAPES"
    override val hint: String get() = "Show ${targetShape.label.lowercase()} and hold it steady."
    /**
     * Fraction of the required hold, so holdMs of 180 gives 0.5.
     */
    override val progress: Float get() = (holdMs / HOLD_MS).coerceIn(0f, 1f)

    override fun reset(frame: TrackingFrame) {
        complete = false
        streak = 0
        targetShape = HandShape.entries.random(random)
        roundDelayMs = 0f
        clearInput()
    }

    override fun clearInput() {
        detectedShape = null
        candidate = null
        holdMs = 0f
        lastSampleAt = -1L
    }

    override fun update(input: GameInput) {
        // During the post-success pause, frame time counts down, and once it reaches zero any
        // stale hold state is cleared before this sample is used.
        if (roundDelayMs > 0f) {
            roundDelayMs = (roundDelayMs - input.dtMs).coerceAtLeast(0f)
            if (roundDelayMs > 0f) return
            clearInput()
        }
        if (!input.newSample) return

        val hand = input.usableHand()
        val shape = hand?.let(::classifyShape)
        if (shape == null) {
            clearInput()
            return
        }

        // Runs for every classified sample, mismatches included, so the next delta measures from
        // the latest sample.
        val sampleDt = sampleDelta(input.frame.timestampMs)
        detectedShape = shape
        if (shape != targetShape) {
            candidate = null
            holdMs = 0f
            return
        }

        // A first matching sample only arms the candidate at 0 ms, so a hold needs at least two
        // samples.
        holdMs = if (candidate == shape) holdMs + sampleDt else {
            candidate = shape
            0f
        }
        if (holdMs >= HOLD_MS) {
            val previous = targetShape
            streak += 1
            // Streak 1 gives 140, and from streak 11 upward the value stays at 340.
            emit(GameEvent(140 + (streak - 1).coerceAtMost(10) * 20, "${previous.label}!"))
            targetShape = nextShape(previous)
            candidate = null
            holdMs = 0f
            detectedShape = null
            roundDelayMs = 220f
            // The first sample after the pause then yields a zero delta.
            lastSampleAt = -1L
        }
    }

    private fun classifyShape(hand: Hand): HandShape? {
        val wrist = hand.landmark(0) ?: return null
        var extended = 0
        // A finger counts as extended when its tip lies clearly farther from the wrist than its joints.
        listOf(
            Triple(5, 6, 8),
            Triple(9, 10, 12),
            Triple(13, 14, 16),
            Triple(17, 18, 20),
        ).forEach { (mcpIndex, pipIndex, tipIndex) ->
            val mcp = hand.landmark(mcpIndex) ?: return null
            val pip = hand.landmark(pipIndex) ?: return null
            val tip = hand.landmark(tipIndex) ?: return null
            val wristTip = wrist.distance(tip)
            val wristPip = wrist.distance(pip)
            val wristMcp = wrist.distance(mcp)
            if (wristTip > wristPip * 1.12f && wristTip > wristMcp * 1.24f) extended += 1
        }
        // Only four fingers are checked, so counts range 0 to 4, and a count matching no
        // fingerCount returns null, which update treats like no hand.
        return HandShape.entries.firstOrNull { it.fingerCount == extended }
    }

    // Time since the previous sample, capped at 120 ms; 0 for the first sample.
    private fun sampleDelta(timestampMs: Long): Float {
        val previous = lastSampleAt
        lastSampleAt = timestampMs
        // Repeated or earlier timestamps also give 0, so holdMs never decreases.
        if (previous < 0L || timestampMs <= previous) return 0f
        return (timestampMs - previous).coerceAtMost(120).toFloat()
    }

    private fun nextShape(previous: HandShape): HandShape {
        // Excluding previous keeps the same target from appearing twice in a row.
        val others = HandShape.entries.filterNot { it == previous }
        return others.random(random)
    }

    companion object {
        private const val HOLD_MS = 360f
    }
}
