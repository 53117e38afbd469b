/*
 * Shoots one ball at a time at a random target inside the frame. The ball flies straight from the
 * centre to the target, and when it arrives bodySaveZone decides whether a head, torso, arm or leg
 * covers the target: a save scores by zone, anything else is a goal. Either outcome emits a
 * GameEvent and waits 500 ms before the next shot. The flight shortens as the round goes on.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

class FullKeeperMechanic(private val random: Random, emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title = "SAVE WITH YOUR BODY"
    override val hint = "Put your head, torso, an arm or a leg on the target before the ball lands."
    var target = Point(0.5f, 0.5f)
        private set
    var ball: Point? = null
        private set
    /**
     * Share of the current flight done, 0 at the kick and 1 at the target.
     */
    var approach = 0f
        private set
    private var age = 0f
    private var delay = 0f

    override fun reset(frame: TrackingFrame) {
        complete = false
        ball = null; approach = 0f; delay = 0f
    }

    override fun update(input: GameInput) {
        if (ball == null) {
            delay -= input.dtMs
            if (delay > 0f) return
            // Targets stay where a standing player can reach: x 0.2–0.8, y 0.2–0.85.
            target = Point(0.2f + random.nextFloat() * 0.6f, 0.2f + random.nextFloat() * 0.65f)
            age = 0f
        }
        age += input.dtMs
        // The flight takes 2400 ms at the start and 500 ms less per 30 s of play.
        approach = (age / (2_400f - input.elapsedMs / 30_000f * 500f)).coerceIn(0f, 1f)
        ball = lerp(CENTRE, target, approach)
        if (approach < 1f) return
        val zone = bodySaveZone(target, input.frame, input.aspect)
        emit(if (zone != null) GameEvent(ZONE_POINTS.getValue(zone), "$zone SAVE!") else GameEvent(0, "GOAL", false))
        ball = null; approach = 0f; delay = 500f
    }

    private companion object {
        val CENTRE = Point(0.5f, 0.5f)
        /** Limbs reach further than the head or torso, so the harder saves pay more. */
        val ZONE_POINTS = mapOf("HEAD" to 150, "TORSO" to 100, "ARM" to 120, "LEG" to 140)
    }
}
