/*
 * Runs one motion-tracked game round as a phase machine: a setup hold, optional calibration by the
 * mechanic, a countdown, play, a frozen wait while tracking is lost, a user pause, and a finish
 * that a held gesture restarts. The host calls tick for every frame; each call works out a clamped
 * time step, filters hand points from fresh samples, then runs only the branch for the current
 * phase. Games with a mechanic hand play to it, and it reports scoring back through handleEvent.
 * Goalkeeper and body challenges without a mechanic run here. Hosts read state through the public
 * properties or snapshot(), and are told about sounds and the round's end through onSound and
 * onFinished.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import dev.fenbetra.emotion.tracking.TrackingMode
import kotlin.math.ceil
import kotlin.random.Random

class GameEngine(
    val kind: GameKind,
    private val random: Random = Random.Default,
    private val singleHand: Boolean = false,
    val mode: GameMode = GameMode.STANDARD,
) {
    private val body = BodyInterpreter()
    private val filter = MotionFilter()
    /**
     * May be null, which is why every use is null-checked. handleEvent is passed in so the
     * mechanic's results change this engine's score, misses and feedback.
     */
    val mechanic = createMechanic(kind, mode, singleHand, random, ::handleEvent)
    /**
     * Starts at -1 so the first frame with a non-negative timestamp counts as a new sample.
     */
    private var lastSample = -1L
    private var countdown = 3000f
    private var challengeMs = 0f
    private var holdMs = 0f
    private var shotMs = 0f
    private var nextShotMs = 0f
    private var feedbackMs = 0f
    /**
     * Null means the next tick uses a time step of zero, so no time passes across pauses or
     * restarts.
     */
    private var previousTick: Long? = null
    private var stableSince: Long? = null
    private var missingSince: Long? = null
    private var recoverySince: Long? = null
    /**
     * Body snapshot taken at the start of the current steady stretch in setup, used to detect
     * drift from it.
     */
    private var calibration: BodyBaseline? = null
    private var stableSamples = 0
    private var replaySince: Long? = null
    private var resuming = false
    /**
     * Hand and ball positions at the last sample, which give the segments for the goalkeeper's
     * swept hit test.
     */
    private var previousHands = emptyMap<HandSide, Point>()
    private var previousBall = Point(0.5f, 0.65f)

    var phase = Phase.SETUP
        private set
    var score = 0
        private set
    var misses = 0
        private set
    var elapsedMs = 0f
        private set
    var action = BodyAction.LEFT
        private set
    var hands = emptyMap<HandSide, Point>()
        private set
    var ball: Point? = null
        private set
    var target = Point(0.5f, 0.35f)
        private set
    var shotProgress = 0f
        private set
    var holdProgress = 0f
        private set
    var feedback = ""
        private set
    var inputAvailable = false
        private set
    var onSound: (GameSound) -> Unit = {}
    var onFinished: (Int) -> Unit = {}

    val scoreLabel: String
        get() = if (kind == GameKind.BODY_DODGE && mode == GameMode.SEQUENCE) "points" else kind.scoreLabel

    /**
     * How long input may be missing during setup, calibration or a first countdown before hold
     * progress is thrown away.
     */
    private val setupGapMs: Long
        get() = if (kind == GameKind.SLICE_RUSH) 450L else 200L

    fun tick(nowMs: Long, frame: TrackingFrame?, aspect: Float = 16f / 9f) {
        // The step is clamped to 0..50 ms. A 200 ms stall adds only 50 ms, and a clock that goes
        // backwards adds 0.
        val dt = previousTick?.let { (nowMs - it).coerceIn(0, 50).toFloat() } ?: 0f
        previousTick = nowMs
        val fresh = frame?.fresh(nowMs) == true
        // fresh can only be true when frame is non-null, which the non-null assertions here and
        // below depend on.
        inputAvailable = fresh && kind.ready(frame!!)
        // Only a frame with a newer timestamp counts as a sample, so a repeated frame neither
        // feeds the filter twice nor counts toward the five setup samples.
        val newSample = fresh && frame!!.timestampMs > lastSample
        if (newSample) {
            hands = filter.update(frame!!)
            lastSample = frame.timestampMs
        }
        // When input is stale, the filter and previous hands are cleared so later samples do not
        // blend with old positions.
        if (!fresh) {
            hands = emptyMap()
            filter.clear()
            previousHands = emptyMap()
        }
        // Input is still updated while paused, but the game state stays frozen.
        if (phase == Phase.PAUSED) return

        if (phase == Phase.FINISHED) {
            // Holding the replay gesture long enough starts a new round.
            val raised = inputAvailable && when {
                // In hand mode, one hand (single-hand) or two are needed, all with y below 0.25.
                // In the pose branch, each wrist point (15, 16) must be visible at 0.45 and at
                // least 0.04 above its shoulder point (11, 12) in y.
                kind.mode == TrackingMode.HANDS -> hands.size >= (if (singleHand) 1 else 2) && hands.values.all { it.y < 0.25f }
                mechanic is RunMechanic -> mechanic.replay(frame!!)
                else -> {
                    val pose = frame!!.pose
                    listOf(11 to 15, 12 to 16).all { (shoulder, wrist) ->
                        pose.getOrNull(wrist)?.let { it.visible(0.45f) && it.y < pose[shoulder].y - 0.04f } == true
                    }
                }
            }
            // The gesture must be held without a break for 1200 ms, because any tick without it
            // clears the start time.
            if (!raised) replaySince = null else {
                replaySince = replaySince ?: nowMs
                if (nowMs - replaySince!! >= 1_200) restart()
            }
            return
        }

        if (phase == Phase.SETUP) {
            if (!inputAvailable) {
                missingSince = missingSince ?: nowMs
                // A gap shorter than setupGapMs keeps the hold progress. Only a longer one clears
                // it.
                if (nowMs - missingSince!! >= setupGapMs) {
                    stableSince = null
                    stableSamples = 0
                    holdProgress = 0f
                    calibration = null
                }
                return
            }
            frame ?: return
            // After a short gap, stableSince moves forward by the gap so the missing time does not
            // count. For example, stable from 1000 and missing from 1500 to 1600 makes stableSince
            // 1100, so the hold at 1600 is 500 ms.
            missingSince?.let {
                val gap = nowMs - it
                if (gap >= setupGapMs) {
                    stableSince = null
                    stableSamples = 0
                    holdProgress = 0f
                    calibration = null
                } else stableSince = stableSince?.plus(gap)
            }

            if (newSample && kind.mode == TrackingMode.POSE && kind != GameKind.SLICE_RUSH) {
                // A move of more than 12% of the baseline's width (shoulder) or height (hip)
                // restarts the steady stretch.
                val now = body.snapshot(frame)!!
                val previous = calibration
                if (previous != null && (now.shoulder.distance(previous.shoulder) > previous.width * 0.12f ||
                        now.hip.distance(previous.hip) > previous.height * 0.12f)) {
                    stableSince = null
                    stableSamples = 0
                }
                // The baseline is taken again whenever stability has just been reset, so drift is
                // always measured from the start of the current stretch.
                if (calibration == null || stableSince == null) calibration = now
            }
            stableSince = stableSince ?: nowMs
            missingSince = null
            recoverySince = null
            if (newSample) stableSamples++
            val requiredHoldMs = if (kind == GameKind.SLICE_RUSH) 900f else 1_200f
            // For example, 600 ms into a 1200 ms hold gives 0.5.
            holdProgress = ((nowMs - stableSince!!) / requiredHoldMs).coerceIn(0f, 1f)
            // Elapsed time is not enough on its own. At least five new samples are needed too, so
            // a feed with no new timestamps cannot finish setup.
            if (holdProgress >= 1f && stableSamples >= 5) {
                if (kind.mode == TrackingMode.POSE && kind != GameKind.SLICE_RUSH) body.calibrate(frame)
                mechanic?.reset(frame)
                phase = if (mechanic?.needsCalibration == true) Phase.CALIBRATING else Phase.COUNTDOWN
                countdown = 3_000f
                onSound(GameSound.READY)
            }
            return
        }

        // Lost input during calibration, countdown or play returns early, so elapsedMs and the
        // mechanic do not advance.
        if (!inputAvailable) {
            // While a Simon sequence is showing, the cues keep playing without input, and the
            // round does not go to TRACKING_PAUSED.
            if (phase == Phase.PLAYING && mechanic is GestureSimonMechanic && mechanic.showing) {
                mechanic.clearInput()
                mechanic.advanceCues(dt)
                missingSince = missingSince ?: nowMs
                recoverySince = null
                return
            }
            mechanic?.clearInput()
            recoverySince = null
            missingSince = missingSince ?: nowMs
            // && binds tighter than ||, so this covers calibration or a first countdown that is
            // not a resume. Both fall back to setup after setupGapMs.
            if (phase == Phase.CALIBRATING || phase == Phase.COUNTDOWN && !resuming) {
                if (nowMs - missingSince!! >= setupGapMs) {
                    phase = Phase.SETUP
                    stableSince = null
                    stableSamples = 0
                    holdProgress = 0f
                    calibration = null
                    previousHands = emptyMap()
                    holdMs = 0f
                    return
                }
            }
            // After 1600 ms missing, the round is frozen until tracking returns.
            if (nowMs - missingSince!! >= 1_600) phase = Phase.TRACKING_PAUSED
            previousHands = emptyMap()
            holdMs = 0f
            return
        }
        // A short dropout continues directly; a longer one waits for steady tracking, then counts down again.
        if (missingSince != null || phase == Phase.TRACKING_PAUSED) {
            // A new sample within 1000 ms (in play) or setupGapMs (other phases) continues at
            // once. Otherwise, steady input for 650 ms leads to a 1.5 s resume countdown. For
            // example, a 1.2 s dropout in play waits 650 ms, then counts down from 1500.
            val missedSample = phase != Phase.TRACKING_PAUSED && newSample && missingSince != null &&
                nowMs - missingSince!! < if (phase == Phase.PLAYING) 1_000L else setupGapMs
            if (missedSample) {
                missingSince = null
                recoverySince = null
            } else {
                recoverySince = recoverySince ?: nowMs
                if (nowMs - recoverySince!! < 650) return
                missingSince = null
                recoverySince = null
                phase = Phase.COUNTDOWN
                countdown = 1_500f
                resuming = true
            }
        }

        if (phase == Phase.CALIBRATING) {
            val calibrationMechanic = mechanic!!
            // calibrate returns true once the mechanic's calibration is finished.
            if (calibrationMechanic.calibrate(GameInput(dt, elapsedMs, newSample, frame!!, hands, aspect))) {
                phase = Phase.COUNTDOWN
                countdown = 3_000f
                onSound(GameSound.READY)
            }
            holdProgress = calibrationMechanic.progress
            return
        }

        if (phase == Phase.COUNTDOWN) {
            countdown -= dt
            if (countdown <= 0f) {
                phase = Phase.PLAYING
                // The first shot or action is created only on a first start without a mechanic. A
                // resume keeps the current ones.
                if (!resuming && mechanic == null) {
                    spawnShot()
                    nextAction()
                }
                resuming = false
                previousHands = emptyMap()
                onSound(GameSound.GO)
            }
            return
        }
        if (phase != Phase.PLAYING) return

        elapsedMs += dt
        feedbackMs = (feedbackMs - dt).coerceAtLeast(0f)
        if (feedbackMs == 0f) feedback = ""
        // A roundMs of zero or less turns off the time limit.
        if (kind.roundMs > 0 && elapsedMs >= kind.roundMs) return finish()

        val activeMechanic = mechanic
        if (activeMechanic != null) {
            activeMechanic.update(GameInput(dt, elapsedMs, newSample, frame!!, hands, aspect))
            holdProgress = activeMechanic.progress
            if (activeMechanic.complete) finish()
        } else if (kind == GameKind.GOALKEEPER) {
            updateGoalkeeper(dt, newSample, aspect)
        } else {
            updateBody(dt, frame!!)
        }
    }

    private fun finish() {
        phase = Phase.FINISHED
        onSound(GameSound.FINISH)
        onFinished(score)
    }

    internal fun handleEvent(event: GameEvent) {
        // The score never goes below zero. For example, 1 plus -3 gives 0. A failed event counts
        // as a miss even when it has no message.
        score = (score + event.points).coerceAtLeast(0)
        if (!event.success) misses++
        if (event.message.isNotEmpty()) {
            feedback = event.message
            feedbackMs = 650f
            onSound(if (event.success) GameSound.HIT else GameSound.MISS)
        }
    }

    /**
     * With no ball, it waits nextShotMs before the next shot (400 ms after a save, 500 ms after a
     * miss).
     */
    private fun updateGoalkeeper(dt: Float, newSample: Boolean, aspect: Float) {
        val currentBall = ball
        if (currentBall == null) {
            nextShotMs -= dt
            if (nextShotMs <= 0f) spawnShot()
            return
        }
        shotMs += dt
        // The flight shortens by 550 ms per 30 s of play: 2150 ms at the start, 1600 ms at 30 s,
        // 1050 ms at 60 s.
        val ballTravel = 2_150f - elapsedMs / 30_000f * 550f
        shotProgress = (shotMs / ballTravel).coerceIn(0f, 1f)
        // The ball moves in a straight line from (0.5, 0.65) to the target.
        val point = Point(0.5f + (target.x - 0.5f) * shotProgress, 0.65f + (target.y - 0.65f) * shotProgress)
        ball = point
        if (newSample) {
            // A save counts only in the second half of the flight. Each hand's path since the last
            // sample is tested against the ball's path with radius 0.115. A hand with no previous
            // position is tested from where it is now.
            val hit = shotProgress >= 0.5f && hands.any { (side, hand) -> sweptHit(previousHands[side] ?: hand, hand, previousBall, point, 0.115f, aspect) }
            previousHands = hands
            previousBall = point
            if (hit) {
                resolve(true)
                ball = null
                nextShotMs = 400f
                return
            }
        }
        if (shotProgress >= 1f) {
            resolve(false)
            ball = null
            nextShotMs = 500f
        }
    }

    /**
     * A pose must match for 800 ms without a break, because any frame that does not match resets
     * the hold. If both limits are reached on the same tick, success wins, since it comes first in
     * the when.
     */
    private fun updateBody(dt: Float, frame: TrackingFrame) {
        challengeMs += dt
        holdMs = if (body.matches(action, frame)) holdMs + dt else 0f
        holdProgress = (holdMs / 800f).coerceIn(0f, 1f)
        when {
            holdMs >= 800f -> { resolve(true); nextAction() }
            challengeMs >= 4_500f -> { resolve(false); nextAction() }
        }
    }

    private fun resolve(success: Boolean) {
        if (success) score++ else misses++
        feedback = if (success) if (kind == GameKind.GOALKEEPER) "SAVED!" else "NICE MOVE!" else "NEXT ONE"
        feedbackMs = 650f
        onSound(if (success) GameSound.HIT else GameSound.MISS)
    }

    private fun spawnShot() {
        // x falls in [0.18, 0.82) and y in [0.15, 0.75).
        target = Point(0.18f + random.nextFloat() * 0.64f, 0.15f + random.nextFloat() * 0.6f)
        shotMs = 0f
        shotProgress = 0f
        ball = Point(0.5f, 0.65f)
        previousBall = ball!!
        previousHands = emptyMap()
    }

    private fun nextAction() {
        // The action is drawn from the other entries, so it never repeats twice in a row. This
        // needs at least two BodyAction entries.
        action = BodyAction.entries.filter { it != action }.random(random)
        challengeMs = 0f
        holdMs = 0f
        holdProgress = 0f
    }

    fun pause() {
        if (phase != Phase.FINISHED && phase != Phase.PAUSED) {
            // A countdown counts as resumable only once play time has passed, so pausing during
            // the first countdown goes back to setup.
            resuming = phase == Phase.PLAYING || phase == Phase.TRACKING_PAUSED || phase == Phase.COUNTDOWN && elapsedMs > 0f
            phase = Phase.PAUSED
            previousTick = null
            previousHands = emptyMap()
            filter.clear()
            mechanic?.clearInput()
        }
    }

    fun resume() {
        if (phase != Phase.PAUSED) return
        // A resumed round goes through TRACKING_PAUSED: 650 ms of steady input, then a 1.5 s
        // countdown. lastSample is reset so the next frame counts as new.
        phase = if (resuming) Phase.TRACKING_PAUSED else Phase.SETUP
        recoverySince = null
        stableSince = null
        stableSamples = 0
        previousTick = null
        lastSample = -1L
    }

    /**
     * The mechanic's state is reset later, when setup completes and mechanic.reset(frame) runs.
     */
    fun restart() {
        phase = Phase.SETUP
        score = 0
        misses = 0
        elapsedMs = 0f
        ball = null
        feedback = ""
        stableSince = null
        missingSince = null
        recoverySince = null
        previousTick = null
        calibration = null
        stableSamples = 0
        holdProgress = 0f
        replaySince = null
        lastSample = -1L
        previousHands = emptyMap()
        resuming = false
        body.reset()
        filter.clear()
    }

    fun snapshot(): GameSnapshot {
        val prompt = when (phase) {
            Phase.SETUP -> if (kind.mode == TrackingMode.HANDS) "SHOW YOUR HAND" else if (kind == GameKind.SLICE_RUSH) "SHOW YOUR FOREARM" else "STAND STILL"
            Phase.CALIBRATING -> mechanic?.title ?: "CALIBRATING"
            // The display rounds up. 2999 ms shows 3, 1 ms shows 1, and 0 ms shows 0.
            Phase.COUNTDOWN -> ceil(countdown.coerceAtLeast(0f) / 1_000f).toInt().toString()
            Phase.PLAYING -> when {
                mechanic is GestureSimonMechanic && mechanic.showing -> mechanic.title
                inputAvailable -> mechanic?.title ?: if (kind == GameKind.GOALKEEPER) "SAVE THE SHOT" else action.title
                else -> "FINDING YOU"
            }
            Phase.TRACKING_PAUSED -> "FINDING YOU"
            Phase.PAUSED -> "TAKE A BREATHER"
            Phase.FINISHED -> "ROUND COMPLETE"
        }
        val hint = when (phase) {
            Phase.SETUP -> kind.setupHint
            Phase.CALIBRATING -> mechanic?.hint ?: kind.setupHint
            Phase.COUNTDOWN -> "Get ready to move"
            Phase.PLAYING -> when {
                mechanic is GestureSimonMechanic && mechanic.showing -> "Watch the sequence; show your hand when it is your turn."
                inputAvailable -> mechanic?.hint ?: if (kind == GameKind.GOALKEEPER) "Move your hand into the ball's path" else action.instruction
                else -> "Move back into view. Your round is frozen."
            }
            Phase.TRACKING_PAUSED -> "Move back into view. Your round is frozen."
            Phase.PAUSED -> "Tap Resume when you are ready"
            Phase.FINISHED -> when {
                kind.mode == TrackingMode.HANDS && singleHand -> "Raise your hand for a moment to play again"
                kind == GameKind.RUN_RUSH -> "Raise either knee for a moment to play again"
                else -> "Raise both hands for a moment to play again"
            }
        }
        // Remaining seconds also round up. For example, a 60000 ms round with 58200 ms elapsed
        // shows 2.
        return GameSnapshot(phase, score, ceil((kind.roundMs - elapsedMs).coerceAtLeast(0f) / 1_000f).toInt(), prompt, hint, holdProgress)
    }
}
