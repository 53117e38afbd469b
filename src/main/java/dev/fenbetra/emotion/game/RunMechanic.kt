/*
 * Turns pose frames into a running game: each new sample's hip and knee heights are compared with
 * a baseline taken in reset and divided by torso height. Alternating knee lifts count as steps,
 * and step times from the last 5 s give a cadence that drives a smoothed speed and the distance.
 * With hurdles on, the run stops just before each hurdle. The player must hold still until
 * jumpReady, then jump with hip and both knees rising. reset must run first, because update
 * returns early without a baseline. Points are emitted per step, per whole distance unit and per
 * cleared hurdle.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.exp

// High-knee running with optional timed hurdle jumps.

class RunMechanic(
    val hurdles: Boolean,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
    var distance = 0f; private set
    var cadence = 0f; private set
    var speed = 0f; private set
    var steps = 0; private set
    var cleared = 0; private set
    /**
     * Starts at 12 and moves 12 further on after each cleared hurdle.
     */
    var nextHurdle = 12f; private set
    var waiting = false; private set
    var jumpReady = false; private set
    var leftLift = 0f; private set
    var rightLift = 0f; private set
    /**
     * clearedDelay is a countdown in ms after a clear that blocks steps and forces zero target
     * speed; displayedDistance is the last whole unit already scored.
     */
    private var clearedDelay = 0f; private var displayedDistance = 0

    private var baseline: RunSample? = null
    private val stepTimes = ArrayList<Float>()
    private var previous: RunSample? = null
    private val settle = ArrayList<RunSample>()
    private var localJump: RunSample? = null
    private var leftReady = true
    private var rightReady = true
    private var lastLeg = -1
    /**
     * -1000 lets the first step pass the 170 ms gap check and the 260 ms settle check at once.
     */
    private var lastStep = -1000f
    /**
     * Divisor that turns raw height differences into torso-relative lifts; replaced in reset.
     */
    private var torsoHeight = 0.2f

    override val title: String
        get() = if (waiting) if (jumpReady) "JUMP NOW" else "SETTLE AT THE HURDLE"
        else "${cadence.toInt()} STEPS / MIN"

    override val hint: String
        get() = if (waiting) "Stop running; then make one comfortable jump when the cue appears."
        else "Alternate knee lifts. Aim for 70–125 steps per minute."

    override fun reset(frame: TrackingFrame) {
        complete = false
        // The !! throws if the frame yields no body snapshot.
        torsoHeight = BodyInterpreter().snapshot(frame)!!.height
        baseline = raw(frame, 0f)
        distance = 0f; cadence = 0f; speed = 0f; steps = 0; cleared = 0; nextHurdle = 12f
        waiting = false; clearedDelay = 0f; displayedDistance = 0
        lastLeg = -1; lastStep = -1000f; stepTimes.clear(); clearInput()
        // Must follow clearInput, which disarms both legs.
        leftReady = true; rightReady = true
    }
    /**
     * Hip is the mean of pose points 23 and 24, and knees are 25 and 26; a lift is positive when
     * the current y is below the baseline y.
     */
    private fun raw(frame: TrackingFrame, t: Float) = RunSample(
        t, (frame.pose[23].y + frame.pose[24].y) / 2f, frame.pose[25].y, frame.pose[26].y,
    )
    /**
     * Drops any settle progress or armed jump, so a waiting player must settle again.
     */
    override fun clearInput() {
        previous = null
        settle.clear()
        localJump = null
        jumpReady = false
        leftReady = false
        rightReady = false
        stepTimes.clear()
        cadence = 0f
        speed = 0f
    }

    /** True when either visible knee is lifted above the baseline by more than the threshold. */
    fun replay(frame: TrackingFrame): Boolean {
        // Computes local lifts only; the leftLift and rightLift fields stay unchanged, and a knee
        // below 0.45 visibility counts as 0.
        val baseline = baseline ?: return false
        val leftLift = frame.pose.getOrNull(25)?.takeIf { it.visible(0.45f) }?.let {
            (baseline.left - it.y) / torsoHeight
        } ?: 0f
        val rightLift = frame.pose.getOrNull(26)?.takeIf { it.visible(0.45f) }?.let {
            (baseline.right - it.y) / torsoHeight
        } ?: 0f
        return leftLift > 0.3f || rightLift > 0.3f
    }

    override fun update(input: GameInput) {
        clearedDelay = (clearedDelay - input.dtMs).coerceAtLeast(0f)
        val baseline = baseline ?: return
        if (input.newSample) {
            val current = raw(input.frame, input.elapsedMs)
            val sample = RunSample(
                current.time,
                (baseline.hip - current.hip) / torsoHeight,
                (baseline.left - current.left) / torsoHeight,
                (baseline.right - current.right) / torsoHeight,
            )
            leftLift = sample.left
            rightLift = sample.right
            if (waiting) {
                if (!jumpReady) {
                    settle += sample
                    // Keeps only the last 500 ms of samples.
                    settle.removeAll { sample.time - it.time > 500f }
                    // Still means at least 3 samples over 320 ms or more, 260 ms since the last
                    // step, hip range within 0.09 and each knee range within 0.16 torso heights.
                    val stillEnough = settle.size >= 3 &&
                        sample.time - settle.first().time >= 320f &&
                        sample.time - lastStep >= 260f &&
                        settle.maxOf { it.hip } - settle.minOf { it.hip } <= 0.09f &&
                        settle.maxOf { it.left } - settle.minOf { it.left } <= 0.16f &&
                        settle.maxOf { it.right } - settle.minOf { it.right } <= 0.16f
                    if (stillEnough) {
                        // The jump is measured against this settled pose.
                        localJump = sample
                        jumpReady = true
                    }
                } else {
                    val local = localJump!!
                    // Hip speed in torso heights per second, with the time step floored at 40 ms;
                    // a 0.02 rise over 20 ms counts as 0.02/0.04 = 0.5.
                    val velocity = previous?.let {
                        (sample.hip - it.hip) / ((sample.time - it.time) / 1000f).coerceAtLeast(0.04f)
                    } ?: 0f
                    if (sample.hip - local.hip >= 0.12f &&
                        sample.left - local.left >= 0.025f &&
                        sample.right - local.right >= 0.025f &&
                        velocity >= 0.22f
                    ) {
                        cleared += 1
                        emit(GameEvent(200, "HURDLE CLEARED!"))
                        waiting = false
                        jumpReady = false
                        localJump = null
                        settle.clear()
                        nextHurdle += 12f
                        // A 620 ms pause, and both knees must drop below 0.08 before the next step
                        // counts.
                        clearedDelay = 620f
                        leftReady = false
                        rightReady = false
                    }
                }
            } else if (clearedDelay == 0f) {
                // Hysteresis: a knee must fall below 0.08 before a lift of 0.22 can count again.
                if (sample.left < 0.08f) leftReady = true
                if (sample.right < 0.08f) rightReady = true
                val leg = when {
                    sample.left >= 0.22f && leftReady -> 0
                    sample.right >= 0.22f && rightReady -> 1
                    else -> -1
                }
                if (leg >= 0) {
                    if (leg == 0) {
                        leftReady = false
                    } else {
                        rightReady = false
                    }
                    // Steps must alternate legs and be 170 ms apart; a repeated same-leg lift
                    // still disarms that leg.
                    if (leg != lastLeg && sample.time - lastStep >= 170f) {
                        steps += 1
                        lastLeg = leg
                        lastStep = sample.time
                        stepTimes += sample.time
                        emit(GameEvent(10, ""))
                    }
                }
            }
            previous = sample
        }
        stepTimes.removeAll { input.elapsedMs - it > 5000f }
        // Five step times spanning 2000 ms give 4 × 60000 / 2000 = 120 per minute; cadence is 0
        // after 1250 ms without a step and is capped at 220.
        cadence = if (input.elapsedMs - lastStep > 1250f || stepTimes.size < 2) 0f
        else ((stepTimes.size - 1) * 60000f / (stepTimes.last() - stepTimes.first())
            .coerceAtLeast(170f)).coerceAtMost(220f)
        // Slow down as the next hurdle comes close.
        val hurdleDistance = if (hurdles) ((nextHurdle - distance - 1.65f) / 4f).coerceIn(0f, 1f) else 1f
        // Each step moves 0.7 units, so 120 steps per minute targets 2 × 0.7 = 1.4 units per
        // second.
        val target = if (waiting || clearedDelay > 0f) 0f else (cadence / 60f) * 0.7f * hurdleDistance
        // Exponential easing with a 0.25 s time constant, covering about 63% of the gap in 0.25 s.
        speed += (target - speed) * (1f - exp(-input.seconds / 0.25f))
        if (!waiting) distance += speed * input.seconds
        if (hurdles && nextHurdle - distance <= 1.8f) {
            waiting = true
            speed = 0f
        }
        // Pays 5 points per newly crossed whole unit, including several units crossed at once.
        if (distance.toInt() > displayedDistance) {
            emit(GameEvent((distance.toInt() - displayedDistance) * 5, ""))
            displayedDistance = distance.toInt()
        }
    }
}
