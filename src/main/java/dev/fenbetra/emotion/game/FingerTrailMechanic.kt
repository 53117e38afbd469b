/*
 * Builds a short route from where the fingertip first appears and moves through its points as the
 * tip reaches or sweeps over each one. makeRoute mirrors a fixed offset pattern horizontally and
 * scales it vertically so it stays on screen. update then adds up off-path time from timestamp
 * gaps and drops the trail after 650 ms off the path. Finishing a route emits a score that rises
 * with each clear and switches to the next pattern. A gap in tracking after the start means the
 * tip has to come back to the previous point before tracking goes on.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

/** A short trail that starts where the index fingertip appears. It follows the fingertip and needs no hold. */
internal class FingerTrailMechanic(emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title = "FINGER TRAIL"
    override val hint: String
        get() = when {
            !started -> "Show your index finger: the trail starts where your fingertip appears."
            !onPath -> "Move back to the glowing trail. Brief tracking slips are OK."
            else -> "Move your fingertip toward the bright NEXT dot. No holding required."
        }
    override val progress: Float
        get() = if (!started || path.size <= 1) 0f else ((checkpointIndex - 1).toFloat() / (path.size - 1)).coerceIn(0f, 1f)

    /**
     * Empty until the first usable sample builds it, and emptied again by resetTrail.
     */
    var path = emptyList<Point>()
        private set
    var cursor: Point? = null
        private set
    var started = false
        private set
    var onPath = false
        private set
    var completedTrails = 0
        private set

    /**
     * path[0] is the point where the tip appeared, so the first target is index 1.
     */
    var checkpointIndex = 0
        private set
    /**
     * Built up from sampleDelta and cleared whenever the tip is back on the path.
     */
    private var offPathMs = 0f
    private var previousCursor: Point? = null
    private var needsReanchor = false
    private var routeIndex = 0
    private var lastSampleAt = -1L

    override fun reset(frame: TrackingFrame) {
        complete = false
        routeIndex = 0
        completedTrails = 0
        resetTrail()
        clearInput()
    }

    /**
     * Clearing lastSampleAt makes the first sample after a gap return a delta of 0, so the gap
     * itself never counts as off-path time.
     */
    override fun clearInput() {
        if (started) needsReanchor = true
        cursor = null
        onPath = false
        previousCursor = null
        offPathMs = 0f
        lastSampleAt = -1L
    }

    override fun update(input: GameInput) {
        if (!input.newSample) return
        val hand = input.usableHand()
        val tip = hand?.landmark(Hand.INDEX_TIP)
        if (hand == null || tip == null) {
            clearInput()
            return
        }
        val deltaMs = input.frame.timestampMs.sampleDelta()
        cursor = tip
        // The route is built on the very first usable sample, so no hold is needed.
        if (!started) {
            path = makeRoute(tip, routeIndex)
            started = true
            checkpointIndex = 1
            onPath = true
            previousCursor = tip
            offPathMs = 0f
            needsReanchor = false
            return
        }

        // The segment from the previous point to the target is the stretch the tip has to follow.
        val start = path[(checkpointIndex - 1).coerceAtLeast(0)]
        val target = path[checkpointIndex]
        if (needsReanchor) {
            // Coming back after a gap uses 0.09, which is tighter than the 0.105 checkpoint
            // radius.
            onPath = aspectDistance(tip, start, input.aspect) <= REANCHOR_RADIUS
            if (onPath) {
                needsReanchor = false
                previousCursor = tip
            }
            return
        }

        val previous = previousCursor
        val nearTarget = aspectDistance(tip, target, input.aspect) <= CHECKPOINT_RADIUS
        // The step from the previous tip has to be no longer than 0.39 and pass within 0.09 of the
        // target.
        val crossedTarget = previous != null &&
            aspectDistance(previous, tip, input.aspect) <= MAX_SAMPLED_TRAVEL &&
            segmentDistance(target, previous, tip, input.aspect) <= SWEEP_RADIUS
        val nearPath = segmentDistance(tip, start, target, input.aspect) <= PATH_RADIUS
        onPath = nearTarget || nearPath || crossedTarget
        if (onPath) {
            offPathMs = 0f
            if (nearTarget || crossedTarget) {
                checkpointIndex++
                if (checkpointIndex >= path.size) {
                    completedTrails++
                    emit(GameEvent(450 + (minOf(completedTrails - 1, 6) * 50), "TRAIL COMPLETE!"))
                    // Cycles through routes 0, 1 and 2.
                    routeIndex = (routeIndex + 1) % ROUTES.size
                    // The next route is built on the next sample, at wherever the tip is then.
                    resetTrail()
                    return
                }
            }
        } else {
            // Each delta is capped at 120 ms, so slow frames need at least six samples to pass 650
            // ms (5 * 120 = 600 is not enough, 6 * 120 = 720 is).
            offPathMs += deltaMs
            if (offPathMs >= OFF_PATH_GRACE_MS) {
                resetTrail()
                previousCursor = null
                return
            }
        }
        previousCursor = tip
    }

    private fun resetTrail() {
        path = emptyList()
        checkpointIndex = 0
        started = false
        onPath = false
        offPathMs = 0f
        previousCursor = null
        needsReanchor = false
    }

    /** Milliseconds since the previous sample, capped at 120 ms; 0 for the first or an out-of-order sample. */
    private fun Long.sampleDelta(): Float {
        // Also moves lastSampleAt forward. For example, 1000 then 1033 gives 33, and 1000 then
        // 1300 gives 120.
        val previous = lastSampleAt
        lastSampleAt = this
        return if (previous < 0L || this <= previous) 0f else (this - previous).coerceAtMost(120L).toFloat()
    }

    private fun makeRoute(start: Point, variant: Int): List<Point> {
        val raw = ROUTES[variant]
        // Run away from the nearer side edge and toward the vertical side with more room.
        val horizontalDirection = if (start.x > 0.52f) -1f else 1f
        val downScale = verticalScale(raw, start, 1f)
        val upScale = verticalScale(raw, start, -1f)
        // On a tie the route goes downward.
        val verticalDirection = if (downScale >= upScale) 1f else -1f
        val verticalScale = maxOf(downScale, upScale)
        return raw.map {
            Point(
                x = (start.x + (it.x * horizontalDirection)).coerceIn(0.025f, 0.975f),
                y = (start.y + (it.y * verticalDirection * verticalScale)).coerceIn(0.025f, 0.975f),
            )
        }
    }

    /**
     * Returns the largest factor up to 1 that keeps the signed y offsets between 0.025 and 0.975.
     * For route 0 with start.y 0.05: sign 1 gives 0.025 / 0.09 ≈ 0.28, and sign -1 gives 0.025 /
     * 0.035 ≈ 0.71. makeRoute therefore flips the route and uses 0.71.
     */
    private fun verticalScale(raw: List<Point>, start: Point, sign: Float): Float {
        val highestRelativeY = raw.minOf { it.y * sign }
        val lowestRelativeY = raw.maxOf { it.y * sign }
        // When no offset goes upward, that direction places no limit and counts as 1.
        val upward = if (highestRelativeY >= 0f) 1f else ((start.y - 0.025f).coerceAtLeast(0f) / -highestRelativeY)
        val downward = if (lowestRelativeY <= 0f) 1f else ((0.975f - start.y).coerceAtLeast(0f) / lowestRelativeY)
        return minOf(1f, upward, downward).coerceIn(0f, 1f)
    }

    companion object {
        /**
         * All radii and travel limits are compared using input.aspect.
         */
        private const val CHECKPOINT_RADIUS = 0.105f
        private const val REANCHOR_RADIUS = 0.09f
        private const val PATH_RADIUS = 0.18f
        private const val SWEEP_RADIUS = 0.09f
        private const val MAX_SAMPLED_TRAVEL = 0.39f
        private const val OFF_PATH_GRACE_MS = 650f
        /**
         * Three patterns of six offsets each, starting at (0, 0) and moving to the right.
         */
        val ROUTES = listOf(
            listOf(
                Point(0.00f, 0.00f), Point(0.085f, -0.035f), Point(0.155f, -0.09f),
                Point(0.23f, -0.055f), Point(0.30f, 0.035f), Point(0.38f, 0.015f),
            ),
            listOf(
                Point(0.00f, 0.00f), Point(0.08f, 0.045f), Point(0.15f, 0.10f),
                Point(0.22f, 0.045f), Point(0.30f, -0.03f), Point(0.39f, 0.045f),
            ),
            listOf(
                Point(0.00f, 0.00f), Point(0.08f, -0.07f), Point(0.155f, -0.02f),
                Point(0.225f, 0.07f), Point(0.31f, -0.02f), Point(0.39f, -0.055f),
            ),
        )
    }
}
