/*
 * Runs a slicing game in which fruit and bombs launch from the lower corners, arc under gravity,
 * and are cut by forearm blades built from pose landmarks. Spawning and physics advance on every
 * update. Slicing is checked only when a new tracking sample arrives, by comparing this sample's
 * blades and fruit positions with those stored at the previous one. Slices raise a combo and emit
 * scoring events, while bombs and dropped fruit reset it.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

class SliceMechanic(private val random: Random, emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title = "SWEEP TO SLICE"
    override val hint = "Move your whole forearm across fruit. Avoid red bombs."
    val fruits = mutableListOf<Fruit>()
    var blades: List<Blade> = emptyList()
        private set
    /**
     * Blades from the last processed sample, keyed by elbow index, used as the start of each
     * sweep; empty after clearInput, so the next sample cannot slice.
     */
    private var previous = emptyMap<Int, Blade>()
    private var previousFruit = emptyMap<Int, Point>()
    /**
     * Timestamp of the last processed sample; -1 means none, so that sample's dt defaults to 1
     * second.
     */
    private var sampleAt = -1L
    /**
     * Milliseconds until the next spawn batch; zero after reset, so a batch launches on the first
     * update.
     */
    private var spawnIn = 0f
    private var id = 0
    var combo = 0
        private set

    override fun reset(frame: TrackingFrame) {
        complete = false; fruits.clear(); id = 0; combo = 0; spawnIn = 0f; clearInput()
    }

    override fun clearInput() { blades = emptyList(); previous = emptyMap(); previousFruit = emptyMap(); sampleAt = -1L }
    override fun update(input: GameInput) {
        spawnIn -= input.dtMs
        if (spawnIn <= 0f && fruits.size < 8) {
            // After 10 seconds each batch launches two pieces instead of one.
            val increaseVolume = input.elapsedMs > 10_000f
            repeat(if (increaseVolume) 2 else 1) {
                val side = random.nextBoolean()
                // Pieces start just below the bottom edge at x 0.18 moving right or x 0.82 moving
                // left, with a 15% chance of being a bomb. An upward speed of 1.05–1.23 against
                // gravity 1.05 peaks between y 0.52 and y 0.32.
                fruits += Fruit(
                    id++,
                    Point(if (side) 0.18f else 0.82f, 1.04f),
                    if (side) 0.10f + random.nextFloat() * 0.16f else -0.10f - random.nextFloat() * 0.16f,
                    -1.05f - random.nextFloat() * 0.18f,
                    random.nextFloat() < 0.15f,
                    random.nextInt(4)
                )
            }
            // The interval shrinks by 500 ms per 30 s played: 1800 ms at the start, 1550 ms at 15
            // s and 800 ms at 60 s.
            spawnIn = 1800f - input.elapsedMs / 30_000f * 500f
        }
        fruits.forEach { fruit ->
            fruit.vy += 1.05f * input.seconds
            fruit.point = Point(fruit.point.x + fruit.vx * input.seconds, fruit.point.y + fruit.vy * input.seconds)
        }

        if (input.newSample) {
            // Each blade runs from elbow to a tip extrapolated past the wrist.
            val current = listOf(13 to 15, 14 to 16).mapNotNull { (elbowIndex, wristIndex) ->
                val elbow = input.frame.pose.getOrNull(elbowIndex)
                val wrist = input.frame.pose.getOrNull(wristIndex)
                if (elbow == null || wrist == null || !elbow.visible(0.4f) || !wrist.visible(0.4f)) return@mapNotNull null
                // The tip extends the forearm 42% past the wrist: elbow (0.5, 0.6) and wrist (0.6,
                // 0.5) give tip (0.642, 0.458), clamped to just beyond the frame.
                elbowIndex to Blade(elbow, wrist, Point((wrist.x + (wrist.x - elbow.x) * 0.42f).coerceIn(-0.08f, 1.08f), (wrist.y + (wrist.y - elbow.y) * 0.42f).coerceIn(-0.08f, 1.08f)))
            }.toMap()
            blades = current.values.toList()
            // Seconds between samples, clamped to 0.025–0.4 so that bursty or stalled samples
            // cannot inflate or flatten the speed test.
            val dt = if (sampleAt < 0) 1f else ((input.frame.timestampMs - sampleAt) / 1000f).coerceIn(0.025f, 0.4f)
            val sliced = mutableSetOf<Int>()
            current.forEach { (index, blade) ->
                val old = previous[index] ?: return@forEach
                // Takes the largest shift of tip, wrist or elbow, so a swing that pivots at either
                // joint still counts.
                val movement = maxOf(old.tip.distance(blade.tip), old.wrist.distance(blade.wrist), old.elbow.distance(blade.elbow))
                // A blade must move at least 0.028 and at least 0.32 per second; 0.05 over 0.2 s
                // is 0.25 per second and is ignored.
                if (movement < 0.028f || movement / dt < 0.32f) return@forEach
                fruits.forEach { fruit ->
                    val oldPosition = previousFruit[fruit.id] ?: fruit.point
                    // Fruit and blade are interpolated together over nine steps from the previous
                    // sample to now, so a fast swing that jumps past a fruit still hits. Fruit
                    // spawned since the last sample uses its current point.
                    val hit = (0..8).any { step ->
                        val t = step / 8f
                        segmentDistance(lerp(oldPosition, fruit.point, t), lerp(old.elbow, blade.elbow, t), lerp(old.tip, blade.tip, t), input.aspect) <= fruit.radius + 0.035f
                    }
                    if (hit) sliced += fruit.id
                }
            }
            // Ids are collected first, so a fruit crossed by both arms scores only once.
            fruits.filter { it.id in sliced }.forEach {
                if (it.bomb) {
                    combo = 0
                    emit(GameEvent(-120, "BOMB!", false))
                } else {
                    combo++
                    val points = 100 + 15 * (combo - 1).coerceAtMost(8)
                    emit(GameEvent(points, "SLICED!"))
                }
            }
            fruits.removeAll { it.id in sliced }
            previous = current
            // Positions are stored after removal so that they serve as the old positions at the
            // next sample.
            previousFruit = fruits.associate { it.id to it.point }
            sampleAt = input.frame.timestampMs
        }
        // Only falling pieces past y 1.12 count as gone, so rising pieces spawned at 1.04 stay. A
        // dropped bomb costs nothing, and dropped fruit resets the combo.
        val missed = fruits.filter { it.point.y > 1.12f && it.vy > 0f }
        missed.forEach { if (!it.bomb) { combo = 0; emit(GameEvent(0, "NEXT FRUIT", false)) } }
        fruits.removeAll { it.point.y > 1.12f && it.vy > 0f }
    }
}
