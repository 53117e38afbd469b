/*
 * Runs a memory game. reset calibrates the body interpreter and builds a two-move sequence with no
 * move repeated back to back. The preview shows each move for 1200 ms, then the player must hold
 * each move in order for 650 ms. A cleared sequence scores 100 per move and grows by one move, up
 * to six. Going 6.5 s without matching the current move replays the preview.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

// Watch a growing sequence of moves, then repeat it in order.

class SequenceMechanic(
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
    private val body = BodyInterpreter()
    val sequence = mutableListOf<BodyAction>()
    private var watchMs = 0f
    var index = 0
    private set
    private var hold = 0f
    private var responseMs = 0f

    /**
     * Two moves keep the preview running for 2400 ms.
     */
    val watching get() = watchMs < sequence.size * 1200f
    val shownAction get() = if (watching) sequence[(watchMs / 1200f).toInt().coerceAtMost(sequence.lastIndex)] else null

    override val title: String
        get() = if (watching) "WATCH · ${shownAction!!.title}"
        else "REPEAT · MOVE ${index + 1}/${sequence.size}"

    override val hint: String
        get() = if (watching) "Remember the order. Your turn follows the preview."
        else "Repeat the sequence in order. Hold each move steadily."

    override val progress: Float get() = (hold / 650f).coerceIn(0f, 1f)

    override fun reset(frame: TrackingFrame) {
        complete = false
        body.calibrate(frame)
        sequence.clear()
        sequence += BodyAction.entries.random(random)
        extend()
        watchMs = 0f
        index = 0
        hold = 0f
        responseMs = 0f
    }
    private fun extend() {
        sequence += BodyAction.entries.filter { it != sequence.last() }.random(random)
    }
    override fun clearInput() { hold = 0f }
    override fun update(input: GameInput) {
        if (watching) {
            watchMs += input.dtMs
            return
        }
        responseMs += input.dtMs
        // Any unmatched frame resets hold, so the 650 ms must be continuous.
        hold = if (body.matches(sequence[index], input.frame)) hold + input.dtMs else 0f
        if (hold >= 650f) {
            index += 1
            hold = 0f
            responseMs = 0f
            emit(GameEvent(25, "MOVE MATCHED"))
            if (index == sequence.size) {
                emit(GameEvent(sequence.size * 100, "SEQUENCE CLEAR!"))
                // Sequences stop growing at six moves.
                if (sequence.size < 6) extend()
                index = 0
                watchMs = 0f
            }
        } else if (responseMs > 6500f) {
            emit(GameEvent(0, "WATCH AGAIN", false))
            index = 0
            watchMs = 0f
            responseMs = 0f
            hold = 0f
        }
    }
}
