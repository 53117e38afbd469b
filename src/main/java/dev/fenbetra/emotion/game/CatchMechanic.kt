/*
 * Drops one orb or bomb at a time on a swaying path and checks the tracked hands against it with
 * sweptHit on each new sample. A catch, a bomb hit or reaching the bottom emits a scored event and
 * starts a 320 ms wait before the next spawn. Bomb odds and fall speed both rise with elapsed
 * time.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class CatchMechanic(private val random: Random, emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title = "CATCH OR DODGE"; override val hint = "Catch the glowing orb. Keep your hand away from red bombs."
    var item: Point? = null; private set; var bomb = false; private set; var streak = 0; private set
    private var age = 0f; private var startX = .5f; private var drift = 0f; private var delay = 0f; private var previous = emptyMap<HandSide, Point>(); private var previousItem: Point? = null
    override fun reset(frame: TrackingFrame) { complete = false; streak = 0; delay = 0f; item = null; clearInput() }
    override fun clearInput() { previous = emptyMap(); previousItem = null }
    override fun update(input: GameInput) {
        val current = item
        // Bomb odds are 0.1 plus 0.22 per 30 s elapsed, so 0.32 at 30 s. startX lies in 0.18–0.82
        // and drift in ±0.07.
        if (current == null) { delay -= input.dtMs; if (delay <= 0) { age = 0f; startX = random.nextFloat() * .64f + .18f; drift = (random.nextFloat() - .5f) * .14f; bomb = random.nextFloat() < .1f + (input.elapsedMs / 30_000f) * .22f; item = Point(startX, .03f); previousItem = null }; return }
        // Fall time is 2500 ms minus 650 ms per 30 s elapsed, so 1850 ms at 30 s. The sway term
        // sin(tπ) is zero at spawn and at the bottom.
        age += input.dtMs; val t = age / (2_500f - input.elapsedMs / 30_000f * 650f); val orb = Point(startX + sin(t * PI).toFloat() * drift, .03f + .98f * t); item = orb
        // A missing previous position falls back to the current one, which reduces the check to a
        // point test. A catch pays 120 plus 12 per prior streak step, up to 264.
        if (input.newSample) { val hit = input.hands.any { (side, hand) -> (previous[side] ?: hand).let { oldHand -> sweptHit(oldHand, hand, previousItem ?: orb, orb, .10f, input.aspect) } }; previous = input.hands; previousItem = orb; if (hit) { if (bomb) { streak = 0; emit(GameEvent(-100, "BOMB!", false)) } else { streak++; emit(GameEvent(120 + 12 * min(streak - 1, 12), "CAUGHT!")) }; item = null; delay = 320f; clearInput(); return } }
        if (t >= 1f) { if (bomb) emit(GameEvent(45, "BOMB AVOIDED")) else { streak = 0; emit(GameEvent(0, "MISSED ORB", false)) }; item = null; delay = 320f; clearInput() }
    }
}
