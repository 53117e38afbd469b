/*
 * Runs GameEngine and OrbGrabMechanic tick by tick, using hand-made tracking frames 33 ms apart
 * and a Random that fixes every draw. The tests check the phase sequence from setup to FINISHED
 * and the sounds and finish callback along the way. They also check that lost tracking stops the
 * round clock until steady input returns, and they run a full pinch, carry and release delivery.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    /** Every draw is just below 1: the orb starts at the right and is never a bomb. */
    private val high = object : Random() {
        // The low bitCount bits are all ones, so nextFloat, which divides 24 such bits by 2^24,
        // returns (2^24 − 1) / 2^24.
        override fun nextBits(bitCount: Int) = -1 ushr (32 - bitCount)
    }

    /**
     * One right hand at the palm point, on a 640×480 frame whose two timestamps are both set to
     * now.
     */
    private fun frame(now: Long, palm: Point) = TrackingFrame(now, now, 640, 480, hands = listOf(Hand(HandSide.RIGHT, palm)))

    @Test
    fun catchRushRoundRunsFromSetupThroughACatchToTheEnd() {
        val engine = GameEngine(GameKind.CATCH_RUSH, high)
        val sounds = mutableListOf<GameSound>()
        var finished: Int? = null
        engine.onSound = { sounds += it }
        engine.onFinished = { finished = it }
        val catcher = engine.mechanic as CatchMechanic
        var now = 0L
        // Moving the palm onto the current item each tick catches every orb. Before an item exists
        // the palm rests mid-frame, and the 60-second cap ends the loop if the round never
        // finishes.
        while (engine.phase != Phase.FINISHED && now < 60_000) {
            engine.tick(now, frame(now, catcher.item ?: Point(0.5f, 0.5f)))
            now += 33
        }
        // Setup and countdown come first, so READY and GO precede the first HIT.
        assertEquals(listOf(GameSound.READY, GameSound.GO, GameSound.HIT), sounds.take(3))
        assertEquals(Phase.FINISHED, engine.phase)
        assertTrue(engine.score >= 120)
        assertEquals(engine.score, finished)
    }

    @Test
    fun lostTrackingFreezesPlayUntilSteadyInputReturns() {
        val engine = GameEngine(GameKind.CATCH_RUSH, high)
        val palm = Point(0.3f, 0.6f)
        var now = 0L
        // The steady palm carries the engine through setup and countdown into play.
        while (engine.phase != Phase.PLAYING) { engine.tick(now, frame(now, palm)); now += 33 }
        repeat(10) { engine.tick(now, frame(now, palm)); now += 33 }
        val elapsed = engine.elapsedMs
        // Sixty ticks with no frame, 1980 ms in all, must pause play and leave elapsedMs
        // unchanged.
        repeat(60) { engine.tick(now, null); now += 33 }
        assertEquals(Phase.TRACKING_PAUSED, engine.phase)
        assertEquals(elapsed, engine.elapsedMs)
        assertEquals("FINDING YOU", engine.snapshot().title)
        // 650 ms of steady input, then a 1.5 s countdown, before play goes on.
        repeat(25) { engine.tick(now, frame(now, palm)); now += 33 }
        // 25 ticks cover 825 ms, which is more than the 650 ms of steady input needed.
        assertEquals(Phase.COUNTDOWN, engine.phase)
        repeat(50) { engine.tick(now, frame(now, palm)); now += 33 }
        // These 50 ticks last 1650 ms, longer than the countdown.
        assertEquals(Phase.PLAYING, engine.phase)
    }

    /** A hand with a 0.1 palm whose thumb tip is [gap] from the index tip at [tip]. */
    private fun hand(tip: Point, gap: Float) = Hand(HandSide.RIGHT, tip, List(21) {
        when (it) {
            0 -> Point(tip.x, tip.y + 0.2f)
            4 -> Point(tip.x + gap, tip.y)
            5 -> Point(tip.x - 0.05f, tip.y + 0.1f)
            8 -> tip
            17 -> Point(tip.x + 0.05f, tip.y + 0.1f)
            else -> Point(tip.x, tip.y + 0.1f)
        }
    })

    @Test
    fun orbGrabDeliversAnOrbPinchedOpenAndReleasedInTheGoal() {
        val events = mutableListOf<GameEvent>()
        // The seeded Random places the orb and goal the same way on every run; events arrive
        // through the callback.
        val orbGrab = OrbGrabMechanic(Random(7)) { events += it }
        // Reset takes an empty frame with no hands.
        orbGrab.reset(TrackingFrame(0, 0, 640, 480))
        var now = 0L
        fun sample(tip: Point, gap: Float) {
            now += 33
            val frame = TrackingFrame(now, now, 640, 480, hands = listOf(hand(tip, gap)))
            // Each sample passes a 33 ms step, the current time in ms and the 640/480 aspect
            // ratio.
            orbGrab.update(GameInput(33f, now.toFloat(), true, frame, emptyMap(), 640f / 480f))
        }
        val orb = orbGrab.orb
        sample(orb, 0.08f)
        // An open hand (gap 0.08) at the orb, then a pinch (gap 0.01) there, grabs it.
        sample(orb, 0.01f)
        assertTrue(orbGrab.grabbed)
        repeat(8) { sample(orbGrab.goal, 0.01f) }
        repeat(4) { sample(orbGrab.goal, 0.08f) }
        // Eight pinched samples at the goal followed by four open ones yield exactly one event,
        // worth 300.
        assertEquals(listOf(GameEvent(300, "DELIVERED!")), events)
        assertEquals(1, orbGrab.delivered)
    }
}
