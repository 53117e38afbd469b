/*
 * Spawns one or two rings and adds up time while every ring holds an allowed hand. 450 ms of
 * unbroken holding scores 100 per ring, and 4.5 s without success emits a zero-score event. Either
 * outcome clears the rings and waits 300 ms before spawning again, and the elapsed game time
 * decides between single rings and L/R pairs.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

/**
 * Rings must be filled by hands and held. Single-hand mode accepts either
 * hand; otherwise each ring belongs to a side, with L/R pairs from ten
 * seconds on.
 */
class HandMatchMechanic(
    private val singleHand: Boolean,
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
    override val title: String = "HOLD THE MATCH"

    var zones: List<MatchZone> = emptyList()
        private set
    override val hint: String get() = if (singleHand) "Either hand can fill the ring. Hold steady." else "Match L and R to their rings. Hold both when a pair appears."
    override val progress: Float get() = (hold / 450f).coerceIn(0f, 1f)
    private var hold = 0f
    private var age = 0f
    private var delay = 0f

    override fun reset(frame: TrackingFrame) {
        complete = false
        hold = 0f
        age = 0f
        delay = 0f
        spawn(0f)
    }

    private fun spawn(elapsedMs: Float) {
        // From 20 s onwards the right ring takes the mirrored row, so a .32 row pairs with .68.
        zones = if (!singleHand && elapsedMs >= 10_000f) {
            val row = if (random.nextBoolean()) .32f else .65f
            listOf(
                MatchZone(Point(.27f, row), HandSide.LEFT),
                MatchZone(Point(.73f, if (elapsedMs > 20_000f) 1f - row else row), HandSide.RIGHT),
            )
        } else {
            // A null side lets any hand fill the ring.
            listOf(MatchZone(POSITIONS.random(random), if (singleHand) null else HandSide.entries.random(random)))
        }
        hold = 0f
        age = 0f
    }

    override fun clearInput() {
        hold = 0f
    }

    override fun update(input: GameInput) {
        // During the pause the list of rings is empty. The spawn uses this frame's elapsed time,
        // so the switch to pairs happens at the next spawn after 10 s.
        if (delay > 0f) {
            delay -= input.dtMs
            if (delay <= 0f) spawn(input.elapsedMs)
            return
        }
        age += input.dtMs
        val allHit = zones.all { zone ->
            input.hands.any { (side, point) ->
                (zone.side == null || side == zone.side) && sweptHit(point, point, zone.point, zone.point, zone.radius, input.aspect)
            }
        }
        // A single frame in which any ring lacks its hand drops the hold straight back to zero.
        hold = if (allHit) hold + input.dtMs else 0f
        when {
            // Success is checked before the timeout, so a hold completing on the 4.5 s frame still
            // scores.
            hold >= 450f -> {
                emit(GameEvent(100 * zones.size, "MATCHED!"))
                zones = emptyList()
                delay = 300f
                hold = 0f
            }
            age >= 4_500f -> {
                emit(GameEvent(0, "NEXT PATTERN", false))
                zones = emptyList()
                delay = 300f
                hold = 0f
            }
        }
    }

    companion object {
        val POSITIONS = listOf(
            Point(.24f, .28f), Point(.50f, .24f), Point(.76f, .30f),
            Point(.28f, .58f), Point(.50f, .56f), Point(.73f, .58f),
            Point(.36f, .76f), Point(.64f, .75f),
        )
    }
}
