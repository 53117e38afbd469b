/*
 * Runs a fingertip dodge round in which three hazards drift and bounce inside a central box while
 * the player holds a safe token to collect it. The caller must call reset before update, because
 * reset creates the hazards, their velocities and the first token. Every update call moves the
 * hazards. Only new samples with a strictly increasing timestamp go on to read the fingertip,
 * check for hazard hits and count consecutive samples inside the token. When tracking drops,
 * clearInput wipes the cursor and both streak counters, so hits and collections always need
 * unbroken runs of samples.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

class FingerDodgeMechanic(
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
    override val title = "FINGER DODGE"
    var collected = 0
        private set
    var hits = 0
        private set
    var cursor: Point? = null
        private set
    var hazards: List<FingerHazard> = emptyList()
        private set
    var safeToken = Point(0.5f, 0.5f)
        private set
    var targetStatus = "MOVE TO SAFE TOKEN"
        private set
    var waitingForConfirmation = false
        private set

    val tokenRadius = 0.095f
    private var velocities: List<Point> = emptyList()
    /**
     * Starts at -1 so that the first sample with a timestamp of zero or more is accepted.
     */
    private var lastSampleAt = -1L
    /**
     * Latch that limits one continuous stay inside hazards to a single hit until the finger
     * leaves.
     */
    private var hazardContact = false
    private var hazardCandidateSamples = 0
    private var tokenSamples = 0

    override fun reset(frame: TrackingFrame) {
        complete = false
        collected = 0
        hits = 0
        lastSampleAt = -1L
        // Hazards are spawned before the token because spawnToken measures clearance against the
        // current hazards.
        spawnHazards()
        // No GameInput exists here, so a fixed 16:9 aspect is used, and no hand position is
        // excluded.
        spawnToken(exclude = null, aspect = 16f / 9f)
        clearInput()
        // Must come after clearInput, which sets the tracking-lost text.
        targetStatus = "MOVE TO SAFE TOKEN"
    }

    override val hint: String
        get() = "$targetStatus. Stay clear of the moving hazards."

    override fun update(input: GameInput) {
        // The step is capped at 0.05 s, so a 0.2 s gap moves hazards only 0.05 s worth. A negative
        // value becomes 0, and then nothing moves.
        moveHazards(input.seconds.coerceIn(0f, 1f / 20f))
        // Hazards have already moved even when the sample is rejected here.
        if (!acceptSample(input)) return
        val hand = input.nextHand()
        // Landmark 8 is the index fingertip.
        val point = hand?.nextLandmark(Hand.INDEX_TIP)
        // A missing hand or fingertip breaks every streak, so confirmation restarts from zero.
        if (point == null) {
            clearInput()
            return
        }
        cursor = point

        val touchingHazard = hazards.any { hazard ->
            nextDistance(point, hazard.center, input.aspect) <= hazard.radius
        }
        // A hit counts once, after two consecutive samples inside a hazard.
        if (touchingHazard) {
            hazardCandidateSamples += 1
            // Example: in, in scores a hit on the second sample; a third sample still inside adds
            // nothing; one sample outside resets both counters.
            if (hazardCandidateSamples >= 2 && !hazardContact) {
                hazardContact = true
                hits += 1
                emit(GameEvent(-80, "HAZARD!", false))
            }
        } else {
            hazardCandidateSamples = 0
            hazardContact = false
        }

        val inToken = nextDistance(point, safeToken, input.aspect) <= tokenRadius
        // Leaving the token resets the count, so confirmation needs consecutive samples.
        if (!inToken) {
            tokenSamples = 0
            waitingForConfirmation = false
            targetStatus = "MOVE TO SAFE TOKEN"
            return
        }

        tokenSamples += 1
        waitingForConfirmation = true
        targetStatus = "HOLD SAFE TOKEN ${tokenSamples.coerceAtMost(HAND_SAMPLES_TO_CONFIRM)}/$HAND_SAMPLES_TO_CONFIRM"
        if (tokenSamples < HAND_SAMPLES_TO_CONFIRM) return

        collected += 1
        emit(GameEvent(140, "SAFE TOKEN!"))
        // Passing the fingertip makes the new token spawn at least 0.24 away from the finger where
        // possible.
        spawnToken(exclude = point, aspect = input.aspect)
        tokenSamples = 0
        waitingForConfirmation = false
        targetStatus = "MOVE TO NEW SAFE TOKEN"
    }

    override fun clearInput() {
        cursor = null
        hazardCandidateSamples = 0
        tokenSamples = 0
        waitingForConfirmation = false
        hazardContact = false
        targetStatus = "TRACKING LOST — HOLD ON SAFE TOKEN TO CONFIRM"
    }

    private fun acceptSample(input: GameInput): Boolean {
        if (!input.newSample) return false
        val timestamp = input.frame.timestampMs
        if (timestamp <= lastSampleAt) return false
        lastSampleAt = timestamp
        return true
    }

    private fun spawnHazards() {
        // Centers start in x 0.30 to 0.70 and y 0.32 to 0.68, inside the bounce box.
        hazards = List(3) {
            FingerHazard(
                Point(
                    random.nextFloat() * 0.40f + 0.30f,
                    random.nextFloat() * 0.36f + 0.32f,
                ),
            )
        }
        // Velocities share their index with hazards. Speeds per second are 0.07 to 0.15 on x and
        // 0.045 to 0.10 on y, each with a random sign.
        velocities = hazards.map {
            Point(
                x = (random.nextFloat() * 0.08f + 0.07f) * if (random.nextBoolean()) 1f else -1f,
                y = (random.nextFloat() * 0.055f + 0.045f) * if (random.nextBoolean()) 1f else -1f,
            )
        }
    }

    private fun moveHazards(seconds: Float) {
        // Skips the step when no time has passed or the two lists are out of step, for example
        // both empty before reset.
        if (seconds <= 0f || hazards.size != velocities.size) return
        val nextHazards = ArrayList<FingerHazard>(hazards.size)
        val nextVelocities = ArrayList<Point>(velocities.size)
        hazards.indices.forEach { index ->
            val hazard = hazards[index]
            val velocity = velocities[index]
            var x = hazard.center.x + velocity.x * seconds
            var y = hazard.center.y + velocity.y * seconds
            var nextVelocity = velocity
            // Bounce off the play area edges.
            if (x !in 0.24f..0.76f) {
                // Example: x = 0.77 with vx = 0.1 becomes x = 0.76 with vx = -0.1.
                nextVelocity = nextVelocity.copy(x = -nextVelocity.x)
                x = x.coerceIn(0.24f, 0.76f)
            }
            if (y !in 0.26f..0.74f) {
                nextVelocity = nextVelocity.copy(y = -nextVelocity.y)
                y = y.coerceIn(0.26f, 0.74f)
            }
            nextHazards += hazard.copy(center = Point(x, y))
            nextVelocities += nextVelocity
        }
        hazards = nextHazards
        velocities = nextVelocities
    }

    private fun spawnToken(exclude: Point?, aspect: Float) {
        var candidate = centralTokenPoint()
        var attempts = 0
        // Tries at most nine random points: the first one plus eight retries.
        while (attempts < 8 && !isClear(candidate, exclude, aspect)) {
            candidate = centralTokenPoint()
            attempts += 1
        }
        if (!isClear(candidate, exclude, aspect)) {
            candidate = bestFallback(exclude, aspect)
        }
        safeToken = candidate
    }

    private fun isClear(candidate: Point, exclude: Point?, aspect: Float): Boolean {
        val clearOfHand = exclude == null || nextDistance(candidate, exclude, aspect) >= 0.24f
        val clearOfHazards = hazards.all { hazard ->
            nextDistance(candidate, hazard.center, aspect) >= hazard.radius + 0.16f
        }
        return clearOfHand && clearOfHazards
    }

    private fun bestFallback(exclude: Point?, aspect: Float): Point =
        FALLBACK_TOKENS.maxBy { candidate -> clearance(candidate, exclude, aspect) }

    private fun clearance(candidate: Point, exclude: Point?, aspect: Float): Float {
        // With no hand to avoid, this term is 1, so hazard clearance decides unless it exceeds 1.
        val exclusion = exclude?.let { nextDistance(candidate, it, aspect) } ?: 1f
        val hazardClearance = hazards.minOfOrNull { hazard ->
            nextDistance(candidate, hazard.center, aspect) - hazard.radius
        } ?: 1f
        return minOf(exclusion, hazardClearance)
    }

    /**
     * Random points cover x 0.28 to 0.72 and y 0.30 to 0.70, the same box the fallback points
     * outline.
     */
    private fun centralTokenPoint(): Point = Point(
        random.nextFloat() * 0.44f + 0.28f,
        random.nextFloat() * 0.40f + 0.30f,
    )

    companion object {
        private const val HAND_SAMPLES_TO_CONFIRM = 3
        private val FALLBACK_TOKENS = listOf(
            Point(0.28f, 0.30f), Point(0.72f, 0.30f),
            Point(0.28f, 0.70f), Point(0.72f, 0.70f),
            Point(0.50f, 0.30f), Point(0.50f, 0.70f),
            Point(0.28f, 0.50f), Point(0.72f, 0.50f),
        )
    }
}
