/*
 * Follows the index fingertip through fixed checkpoint layouts and handles at most one new frame
 * per call. update starts a run only after two samples in a row fall near the first checkpoint.
 * After that, each sample is checked against the current lane and the next checkpoint. Two
 * off-lane samples in a row count a mistake, emit a wall event and restart the layout. Reaching
 * the last checkpoint emits a score event and loads the next layout. reset has to run before
 * update, because update reads the checkpoints that loadLayout fills in.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

/** A checkpoint maze traced with the index fingertip; leaving the lane for two samples restarts it. */
internal class FingerMazeMechanic(emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title: String = "FINGER MAZE"
    override val hint: String
        get() = when {
            !started -> "Place your index fingertip on START."
            !inLane -> "Return to the broad lane."
            else -> "Follow the wide lane to the next checkpoint."
        }

    /**
     * Set after two near-start samples in a row and cleared by restartCurrentMaze.
     */
    var started = false
        private set
    var inLane = false
        private set
    var lanes = emptyList<FingerMazeLane>()
        private set
    var checkpoints = emptyList<Point>()
        private set
    var mistakes = 0
        private set
    /**
     * Starts at -1 so that the first frame with a non-negative timestamp is accepted.
     */
    private var lastSampleAt = -1L

    var cursor: Point? = null
        private set

    /**
     * Used for the START test and for every target; laneRadius is copied into each lane when it is
     * built.
     */
    val checkpointRadius = 0.115f
    val laneRadius = 0.115f
    private var layoutIndex = 0
    /**
     * Index of the next target. It is 0 before the start and 1 right after it, which makes the
     * active lane lanes[checkpointIndex - 1].
     */
    var checkpointIndex = 0
        private set
    var completions = 0
        private set
    private var previousCursor: Point? = null
    private var startSamples = 0
    private var offLaneSamples = 0
    private var needsReanchor = false

    /**
     * With six checkpoints and checkpointIndex 3, this gives 2 / 5 = 0.4.
     */
    override val progress: Float
        get() = if (!started || checkpoints.size <= 1) 0f else ((checkpointIndex - 1).toFloat() / (checkpoints.size - 1)).coerceIn(0f, 1f)

    /**
     * loadLayout clears started before clearInput runs, so a reset never leaves a pending
     * re-anchor.
     */
    override fun reset(frame: TrackingFrame) {
        complete = false
        layoutIndex = 0
        mistakes = 0
        completions = 0
        lastSampleAt = -1L
        loadLayout()
        clearInput()
    }

    override fun clearInput() {
        // Before the start there is nothing to re-anchor, because the player has to find START
        // again anyway.
        if (started) needsReanchor = true
        cursor = null
        inLane = false
        previousCursor = null
        startSamples = 0
        offLaneSamples = 0
    }

    override fun update(input: GameInput) {
        if (!acceptSample(input)) return
        val hand = input.frame.hands.firstOrNull { TrackingReadiness.usableIndex(it) }
        // A frame with no usable hand drops the cursor and counts as a tracking gap.
        val tip = hand?.indexTip ?: run { clearInput(); return }
        cursor = tip
        if (!started) {
            val nearStart = nextDistance(tip, checkpoints.first(), input.aspect) <= checkpointRadius
            inLane = nearStart
            // Any sample away from START sets the count back to zero, so the two samples must come
            // in a row.
            startSamples = if (nearStart) startSamples + 1 else 0
            if (startSamples >= 2) {
                started = true
                checkpointIndex = 1
                previousCursor = tip
                needsReanchor = false
                startSamples = 0
            }
            return
        }

        // In this branch checkpointIndex is always at least 1 and below checkpoints.size, because
        // reaching size loads a new layout straight away.
        val lane = lanes[checkpointIndex - 1]
        val target = checkpoints[checkpointIndex]
        if (needsReanchor) {
            // After a tracking gap the fingertip must return to the current lane's start.
            inLane = nextDistance(tip, lane.from, input.aspect) <= lane.radius
            if (inLane) {
                needsReanchor = false
                previousCursor = tip
            }
            return
        }

        val previous = previousCursor
        val onSegment = segmentDistance(tip, lane.from, lane.to, input.aspect) <= lane.radius
        val reachedTarget = nextDistance(tip, target, input.aspect) <= checkpointRadius
        // A fast move between two samples still counts if it passed over the checkpoint.
        val crossedTarget = previous != null &&
            nextDistance(previous, tip, input.aspect) <= 0.48f &&
            segmentDistance(target, previous, tip, input.aspect) <= 0.09f
        inLane = onSegment || reachedTarget || crossedTarget
        if (!inLane) {
            offLaneSamples++
            previousCursor = tip
            // A single stray sample is forgiven; the count is cleared on the next sample that is
            // in the lane.
            if (offLaneSamples >= 2) {
                mistakes++
                emit(GameEvent(0, "MAZE WALL", false))
                restartCurrentMaze()
            }
            return
        }

        offLaneSamples = 0
        if (reachedTarget || crossedTarget) {
            checkpointIndex++
            if (checkpointIndex >= checkpoints.size) {
                completions++
                emit(GameEvent(600 + (minOf(completions - 1, 4) * 80), "MAZE CLEAR!"))
                // Alternates between layouts 0 and 1.
                layoutIndex = (layoutIndex + 1) % LAYOUTS.size
                loadLayout()
                previousCursor = null
                return
            }
        }
        previousCursor = tip
    }

    private fun acceptSample(input: GameInput): Boolean {
        // Drops frames that are not new or whose timestamp does not increase, such as a repeated
        // timestamp.
        if (!input.newSample) return false
        val timestamp = input.frame.timestampMs
        if (timestamp <= lastSampleAt) return false
        lastSampleAt = timestamp
        return true
    }

    /**
     * Keeps mistakes, completions and the layout, so the player has to touch START again on the
     * same maze.
     */
    private fun restartCurrentMaze() {
        started = false
        checkpointIndex = 0
        inLane = false
        startSamples = 0
        offLaneSamples = 0
        previousCursor = null
        needsReanchor = false
    }

    private fun loadLayout() {
        checkpoints = LAYOUTS[layoutIndex]
        // n checkpoints give n - 1 lanes, and lane i runs from checkpoint i to checkpoint i + 1.
        lanes = List(checkpoints.size - 1) { index ->
            FingerMazeLane(checkpoints[index], checkpoints[index + 1], laneRadius)
        }
        restartCurrentMaze()
    }

    companion object {
        /**
         * Two layouts of six points each, which gives five lanes per layout; the first point of
         * each is START.
         */
        val LAYOUTS = listOf(
            listOf(
                Point(0.27f, 0.70f), Point(0.27f, 0.34f), Point(0.50f, 0.34f),
                Point(0.50f, 0.65f), Point(0.73f, 0.65f), Point(0.73f, 0.34f),
            ),
            listOf(
                Point(0.27f, 0.34f), Point(0.27f, 0.68f), Point(0.50f, 0.68f),
                Point(0.50f, 0.36f), Point(0.73f, 0.36f), Point(0.73f, 0.70f),
            ),
        )
    }
}
