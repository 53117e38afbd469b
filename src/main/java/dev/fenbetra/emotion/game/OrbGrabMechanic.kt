/*
 * Runs a grab-and-deliver hand exercise. Each accepted tracking sample puts the cursor on the
 * index fingertip, and update steps a small state machine: unarmed, then armed after a sample with
 * no pinch, then grabbed when a pinch lands near the orb, then a timed release that either
 * delivers the orb inside the goal ring or drops it. If the hand vanishes while grabbed, the grab
 * stays alive for a grace period. reset records the aspect ratio and spawns orb and goal,
 * clearInput is reused whenever the hand is lost, and emit reports each delivery and drop.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.HandGestureInterpreter
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Orb selection is guarded: the hand must open before a pinch on the orb can
 * grab it, and a release only counts once the hand has been held open over
 * several samples.
 */
class OrbGrabMechanic(
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {

    override val title = "ORB GRAB"
    /**
     * Cases are checked in order, so the grace and pending-release messages win over the plain
     * grabbed and unarmed hints.
     */
    override val hint: String
        get() = when {
            trackingGrace -> "Tracking slipped. Keep pinching briefly to recover the grab."
            grabbed && releaseSamples > 0 -> "Hold open to release. The orb stays put while release confirms."
            grabbed -> "Keep pinching and drag into the ring. Release steadily inside the goal."
            !grabArmed -> "Open thumb and index near the orb."
            else -> "Pinch the orb to grab it."
        }

    var orb = Point(0.28f, 0.56f)
        private set
    var goal = Point(0.76f, 0.38f)
        private set
    var grabbed = false
        private set
    var pinching = false
        private set
    var trackingGrace = false
        private set
    var cursor: Point? = null
        private set
    var delivered = 0
        private set
    var drops = 0
        private set
    /**
     * Radii are in normalized screen units; a grab counts within orbRadius plus 0.055, which is
     * 0.145 from the orb centre.
     */
    val orbRadius = 0.09f
    val goalRadius = 0.145f
    var grabStatus = "OPEN NEAR ORB"
        private set

    private val gestures = HandGestureInterpreter()
    /**
     * Only a sample without a pinch sets this flag, so a pinch already held when the hand arrives
     * cannot grab.
     */
    private var grabArmed = false
    private var releaseSamples = 0
    private var releaseMs = 0f
    /**
     * lastSampleAt rejects stale samples. lastGoodSampleAt marks the last sample that advanced
     * game state, and it times both the grace gap and the release hold.
     */
    private var lastSampleAt = -1L
    private var lastGoodSampleAt = -1L
    private var lastAspect = 16f / 9f
    var releaseProgress = 0f
        private set

    override fun reset(frame: TrackingFrame) {
        complete = false
        delivered = 0
        drops = 0
        grabbed = false
        pinching = false
        trackingGrace = false
        grabArmed = false
        lastSampleAt = -1L
        lastGoodSampleAt = -1L
        // coerceAtLeast(1) keeps a zero-height frame from dividing by zero.
        lastAspect = frame.width.toFloat() / frame.height.coerceAtLeast(1)
        spawnRound(lastAspect)
        clearInput()
    }

    override fun clearInput() {
        cursor = null
        pinching = false
        releaseSamples = 0
        releaseMs = 0f
        releaseProgress = 0f
        // While grabbed, lost input starts grace instead of dropping, and the orb stays where it
        // was.
        if (grabbed) {
            trackingGrace = true
            grabStatus = "RECOVER GRAB"
        } else {
            grabArmed = false
            trackingGrace = false
            grabStatus = "OPEN NEAR ORB"
        }
        gestures.reset()
    }

    override fun update(input: GameInput) {
        // Samples that are not new or do not advance in time leave all state untouched.
        if (!acceptSample(input)) return
        val hand = input.nextHand()
        val index = hand?.nextLandmark(Hand.INDEX_TIP)
        if (hand == null || index == null) {
            clearInput()
            return
        }

        val sample = gestures.interpret(hand)
        cursor = index
        pinching = sample.pinch.isPinching
        lastAspect = input.aspect

        if (grabbed && trackingGrace) {
            // If no good sample was ever recorded, the gap counts as infinite, so the grab ends at
            // once.
            val gap = if (lastGoodSampleAt < 0) Long.MAX_VALUE else input.frame.timestampMs - lastGoodSampleAt
            if (gap > GRAB_GRACE_MS) {
                grabbed = false
                trackingGrace = false
                // Grabbing re-arms straight away when the hand is already open, so the next pinch
                // can grab.
                grabArmed = !pinching
                grabStatus = if (grabArmed) "PINCH ORB" else "OPEN NEAR ORB"
                lastGoodSampleAt = input.frame.timestampMs
                return
            }
            // An open hand during grace does not release; only a renewed pinch resumes the grab.
            if (!pinching) {
                grabStatus = "PINCH TO RECOVER"
                return
            }
            trackingGrace = false
            grabStatus = "GRAB RECOVERED"
            releaseSamples = 0
            releaseMs = 0f
            releaseProgress = 0f
        }

        if (!grabbed) {
            if (!pinching) {
                grabArmed = true
                grabStatus = "PINCH ORB"
            } else if (grabArmed && nextDistance(index, orb, input.aspect) <= orbRadius + 0.055f) {
                grabbed = true
                grabArmed = false
                trackingGrace = false
                releaseSamples = 0
                releaseMs = 0f
                releaseProgress = 0f
                orb = smoothOrb(orb, index)
                grabStatus = "DRAG TO GOAL"
            }
            // Every sample handled while not grabbed refreshes this mark, whether or not a grab
            // happened.
            lastGoodSampleAt = input.frame.timestampMs
            return
        }

        val nearGoal = nextDistance(orb, goal, input.aspect) <= goalRadius + RELEASE_GOAL_TOLERANCE
        // Near the goal, a wide enough pinch distance counts as release intent even while
        // isPinching is still true; for example, normalizedDistance 0.5 is at least 0.46.
        val easyReleaseIntent = nearGoal && sample.pinch.normalizedDistance >= EASY_GOAL_RELEASE_DISTANCE
        if (pinching && !easyReleaseIntent) {
            orb = smoothOrb(orb, index)
            releaseSamples = 0
            releaseMs = 0f
            releaseProgress = 0f
            // The goal distance is checked again here because nearGoal was computed before the orb
            // moved.
            grabStatus = if (nextDistance(orb, goal, input.aspect) <= goalRadius + RELEASE_GOAL_TOLERANCE) "OPEN TO RELEASE" else "DRAG TO GOAL"
            lastGoodSampleAt = input.frame.timestampMs
            return
        }

        releaseSamples += 1
        releaseMs += sampleDeltaFromLastGood(input.frame.timestampMs)
        // Both a sample count and elapsed time must be met. At 33 ms per sample, the first open
        // sample gives min(1/2, 33/120) = 0.275, and release completes on the fourth sample (132
        // ms).
        releaseProgress = (releaseSamples.toFloat() / RELEASE_SAMPLES)
            .coerceAtMost(releaseMs / RELEASE_HOLD_MS)
            .coerceIn(0f, 1f)
        grabStatus = "HOLD OPEN"
        if (releaseSamples < RELEASE_SAMPLES || releaseMs < RELEASE_HOLD_MS) return

        grabbed = false
        trackingGrace = false
        releaseProgress = 0f
        if (nearGoal) {
            delivered += 1
            // The score grows by 25 per delivery up to nine deliveries: the first gives 300, the
            // ninth and later give 500.
            emit(GameEvent(300 + 25 * (delivered - 1).coerceAtMost(8), "DELIVERED!"))
            spawnRound(lastAspect)
            // A fresh round requires opening the hand again before the new orb can be grabbed.
            grabArmed = false
            grabStatus = "OPEN NEAR ORB"
        } else {
            drops += 1
            emit(GameEvent(0, "DROPPED", success = false))
            // After a drop, grabbing re-arms at once, so the next pinch near the orb picks it up
            // again.
            grabArmed = true
            grabStatus = "PINCH ORB"
        }
        releaseSamples = 0
        releaseMs = 0f
        lastGoodSampleAt = input.frame.timestampMs
    }

    /**
     * Only new samples with strictly increasing timestamps pass, so repeated or out-of-order
     * frames are ignored.
     */
    private fun acceptSample(input: GameInput): Boolean {
        if (!input.newSample) return false
        val timestamp = input.frame.timestampMs
        if (timestamp <= lastSampleAt) return false
        lastSampleAt = timestamp
        return true
    }

    /**
     * The orb moves 72% of the way toward the fingertip each sample, and moves within 0.012 are
     * ignored; an orb at x 0.30 aimed at 0.40 moves to 0.372.
     */
    private fun smoothOrb(current: Point, target: Point): Point {
        val dx = target.x - current.x
        val dy = target.y - current.y
        val distance = hypot(dx, dy)
        if (distance <= ORB_DEADZONE) return current
        return Point(
            x = current.x + dx * ORB_FOLLOW,
            y = current.y + dy * ORB_FOLLOW,
            confidence = target.confidence,
            z = target.z,
        ).keepOnScreen()
    }

    /**
     * The method also advances lastGoodSampleAt. It returns 0 for the first or a non-increasing
     * timestamp and caps each gap at 260 ms.
     */
    private fun sampleDeltaFromLastGood(timestampMs: Long): Float {
        val previous = lastGoodSampleAt
        lastGoodSampleAt = timestampMs
        return when {
            previous < 0L -> 0f
            timestampMs <= previous -> 0f
            else -> (timestampMs - previous).coerceAtMost(260L).toFloat()
        }
    }

    /**
     * The orb spawns on the left band and the goal on the right. Aspect below 1.15 uses tighter
     * bands and a smaller minimum separation, and after six redraws the last goal candidate is
     * kept even if it is too close.
     */
    private fun spawnRound(aspect: Float) {
        val narrow = aspect < 1.15f
        orb = if (narrow) randomPoint(0.30f, 0.44f, 0.30f, 0.70f) else randomPoint(0.20f, 0.40f, 0.26f, 0.74f)
        val minSeparation = if (narrow) 0.26f else 0.38f
        var next = if (narrow) randomPoint(0.56f, 0.70f, 0.30f, 0.70f) else randomPoint(0.60f, 0.80f, 0.26f, 0.74f)
        var attempts = 0
        while (attempts < 6 && !(nextDistance(orb, next, aspect) >= minSeparation)) {
            next = if (narrow) randomPoint(0.56f, 0.70f, 0.30f, 0.70f) else randomPoint(0.60f, 0.80f, 0.26f, 0.74f)
            attempts += 1
        }
        goal = next
    }

    /**
     * Each coordinate is drawn uniformly within its range.
     */
    private fun randomPoint(minX: Float, maxX: Float, minY: Float, maxY: Float): Point = Point(
        x = minX + random.nextFloat() * (maxX - minX),
        y = minY + random.nextFloat() * (maxY - minY),
    )

    companion object {
        private const val ORB_FOLLOW = 0.72f
        private const val ORB_DEADZONE = 0.012f
        private const val RELEASE_HOLD_MS = 120f
        private const val RELEASE_SAMPLES = 2
        private const val RELEASE_GOAL_TOLERANCE = 0.035f
        private const val EASY_GOAL_RELEASE_DISTANCE = 0.46f
        private const val GRAB_GRACE_MS = 3_500L
    }
}
