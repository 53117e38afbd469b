/*
 * Tracks a 3×3 orientation matrix from the sensor and measures aim relative to a reference
 * captured at start or on recenter. orientation() stores readings, and start() copies the latest
 * one as the reference and resets a 45-second round. tick() drains the timer by at most 100 ms per
 * call. shoot() ticks first, then judges a hit by whether the projected offset to the target lies
 * in front and within hitRadius. snapshot() packages the same state for display, using the same
 * hit test.
 */
package dev.fenbetra.emotion.game

import kotlin.math.hypot
import kotlin.random.Random

/**
 * Aiming, scoring, phase and sensor-freshness logic for Range Mode.
 *
 * The timer only runs while playing with a fresh sensor reading, and shots
 * are only accepted in that state outside the shot cooldown.
 */
class GyroRangeEngine(
    private val random: Random = Random.Default,
) {
    var phase: RangePhase = RangePhase.READY
        private set
    var hits: Int = 0
        private set
    var misses: Int = 0
        private set

    /**
     * The radius is in the units of AimProjection's offset and is compared with the Euclidean
     * length of x and y.
     */
    private val hitRadius = 0.105f

    private var current: FloatArray? = null
    private var reference: FloatArray? = null
    private var rotationDegrees = 0
    private var remainingMs = 45_000L
    private var lastTickMs = 0L
    /**
     * Long.MIN_VALUE means no shot yet. The shot cooldown checks this before subtracting, because
     * nowMs minus Long.MIN_VALUE would overflow.
     */
    private var lastShotMs = Long.MIN_VALUE
    private var lastSensorAtMs = Long.MIN_VALUE
    private var target = AimProjection.Direction(0f, 0f)

    fun orientation(matrix: FloatArray, rotationDegrees: Int, atMs: Long = 0) {
        require(matrix.size == 9)
        require(rotationDegrees in setOf(0, 90, 180, 270))
        // Readings older than the last one, or containing NaN or infinity, are dropped without
        // error. A reading with an equal timestamp is still accepted.
        if (atMs < lastSensorAtMs || matrix.any { !it.isFinite() }) return
        current = matrix.copyOf()
        this.rotationDegrees = rotationDegrees
        lastSensorAtMs = atMs
    }

    fun start(nowMs: Long): Boolean {
        if (!sensorFresh(nowMs) || current == null) return false
        reference = current!!.copyOf()
        phase = RangePhase.PLAYING
        hits = 0
        misses = 0
        remainingMs = 45_000L
        lastTickMs = nowMs
        lastShotMs = Long.MIN_VALUE
        // Each round's first target sits at the reference direction itself.
        target = AimProjection.Direction(0f, 0f)
        return true
    }

    fun pause() { if (phase == RangePhase.PLAYING) phase = RangePhase.PAUSED }

    fun resume(nowMs: Long) {
        if (phase == RangePhase.PAUSED && current != null) {
            // Restarting the tick clock keeps paused time from being charged, although the 100 ms
            // cap in tick() would limit it anyway.
            lastTickMs = nowMs
            phase = RangePhase.PLAYING
        }
    }

    fun recenter() {
        if (current == null) return
        reference = current!!.copyOf()
        // Recentering also moves the target, so it cannot be used to snap onto the current target.
        target = nextTarget()
    }

    fun tick(nowMs: Long) {
        if (phase != RangePhase.PLAYING) return
        // With a stale sensor, the tick clock advances but the timer keeps its value.
        if (!sensorFresh(nowMs)) { lastTickMs = nowMs; return }
        // One call drains at most 100 ms. For example, a 350 ms gap between ticks costs only 100
        // ms, and a clock that moved backwards costs nothing.
        val delta = (nowMs - lastTickMs).coerceIn(0, 100)
        remainingMs = (remainingMs - delta).coerceAtLeast(0)
        lastTickMs = nowMs
        if (remainingMs == 0L) phase = RangePhase.FINISHED
    }

    fun shoot(nowMs: Long): ShotResult {
        tick(nowMs)
        if (phase != RangePhase.PLAYING || !sensorFresh(nowMs)) return ShotResult.NOT_PLAYING
        // With a 180 ms cooldown, a shot at 1,000 followed by one at 1,150 returns COOLDOWN.
        if (lastShotMs != Long.MIN_VALUE && nowMs - lastShotMs < 180L) return ShotResult.COOLDOWN
        val offset = position() ?: return ShotResult.NOT_PLAYING
        lastShotMs = nowMs
        return if (offset.inFront && hypot(offset.x, offset.y) <= hitRadius) {
            hits++
            target = nextTarget()
            ShotResult.HIT
        } else {
            misses++
            ShotResult.MISS
        }
    }

    fun snapshot(nowMs: Long = lastSensorAtMs): RangeSnapshot {
        val offset = position()
        return RangeSnapshot(
            phase, ((remainingMs + 999) / 1_000).toInt(), hits, misses, offset,
            offset != null && offset.inFront && hypot(offset.x, offset.y) <= hitRadius,
            sensorFresh(nowMs),
        )
    }

    private fun sensorFresh(nowMs: Long): Boolean =
        lastSensorAtMs != Long.MIN_VALUE && nowMs - lastSensorAtMs in 0L..500L

    private fun nextTarget(): AimProjection.Direction =
        AimProjection.Direction((if (random.nextBoolean()) 1f else -1f) * (0.20f + random.nextFloat() * 0.43f), (random.nextFloat() - 0.5f) * 0.6f)

    private fun position(): AimProjection.Offset? {
        val ref = reference ?: return null
        val cur = current ?: return null
        return AimProjection.project(ref, cur, rotationDegrees, target)
    }
}
