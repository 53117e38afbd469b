/*
 * Runs a memory round that shows a generated sequence of hand shapes one cue at a time, waits
 * briefly, and then checks the player's repetition from tracking samples. update() hands control
 * to advanceCues() while cues are showing, counts down the input delay, and then turns each new
 * sample into a shape through the gesture interpreter. A shape must be held for HOLD_MS of sample
 * time before it is compared with the expected entry. A completed sequence emits a scoring event
 * and starts a longer one, while a wrong shape emits a zero-score event and replays the same
 * sequence. startShowing() and clearInput() reset the shared hold state and the interpreter, so a
 * partial hold never carries across phases.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.HandGestureInterpreter
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.random.Random

/**
 * Simon-style mechanic: watch a short sequence of hand shapes, then repeat it
 * by holding each shape in turn and leaving it before the next one counts.
 */
class GestureSimonMechanic(
    private val random: Random,
    emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
    override val title: String = "GESTURE MEMORY"

    /**
     * makeSequence() never places the same shape in two adjacent slots.
     */
    var sequence: List<HandShape> = emptyList()
        private set
    var showing: Boolean = true
        private set
    var shownIndex: Int = 0
        private set
    var inputIndex: Int = 0
        private set
    var detectedShape: HandShape? = null
        private set
    var holdMs: Float = 0f
        private set
    var mistakes: Int = 0
        private set
    var round: Int = 1
        private set
    /**
     * One-based position for display: the current cue while showing, otherwise the next shape to
     * repeat.
     */
    val playbackIndex: Int get() = if (showing) shownIndex + 1 else inputIndex + 1
    /**
     * Null during the gap between cues and throughout the input phase.
     */
    val displayShape: HandShape? get() = if (showing && !playbackBlank) sequence.getOrNull(shownIndex) else null
    var acceptingInput: Boolean = false
        private set
    var playbackBlank: Boolean = false
        private set
    var inputDelayMs: Float = 0f
        private set
    override val hint: String get() = prompt
    private val gestures = HandGestureInterpreter()
    /**
     * Shape currently gathering hold time. It resets whenever a sample reads a different shape, no
     * shape, or the blocked shape.
     */
    private var candidate: HandShape? = null
    private var mustLeaveShape: HandShape? = null
    private var playbackPhaseMs = 0f
    /**
     * A negative value means no sample has been accepted yet, so the next accepted sample adds 0
     * ms of hold.
     */
    private var lastSampleAt = -1L

    val prompt: String
        get() = when {
            showing && playbackBlank -> "WATCH ${shownIndex + 1}/${sequence.size} — NEXT"
            showing -> "WATCH ${shownIndex + 1}/${sequence.size}: ${displayShape?.label.orEmpty()}"
            !acceptingInput -> "GET READY"
            else -> "REPEAT ${inputIndex + 1}/${sequence.size}"
        }

    /**
     * Fraction of the sequence already repeated. For example, 2 of 4 gives 0.5.
     */
    override val progress: Float get() = if (showing || sequence.isEmpty()) 0f else (inputIndex.toFloat() / sequence.size).coerceIn(0f, 1f)

    /**
     * Every game restarts at round 1 with a two-shape sequence.
     */
    override fun reset(frame: TrackingFrame) {
        complete = false
        round = 1
        mistakes = 0
        lastSampleAt = -1L
        sequence = makeSequence(2)
        startShowing()
        clearInput()
    }

    override fun clearInput() {
        detectedShape = null
        candidate = null
        holdMs = 0f
        gestures.reset()
    }

    /**
     * Each cue is visible for SHOW_MS and is followed by a BLANK_MS gap. Subtracting rather than
     * zeroing carries any overshoot forward: a 1,500 ms step leaves 100 ms already in the blank,
     * which still needs 180 ms more.
     */
    fun advanceCues(dtMs: Float) {
        if (!showing) return
        // Negative frame deltas are ignored so the phase timer never runs backwards.
        playbackPhaseMs += dtMs.coerceAtLeast(0f)
        if (!playbackBlank && playbackPhaseMs >= SHOW_MS) {
            playbackPhaseMs -= SHOW_MS
            playbackBlank = true
        }
        if (playbackBlank && playbackPhaseMs >= BLANK_MS) {
            playbackPhaseMs -= BLANK_MS
            if (shownIndex + 1 < sequence.size) {
                shownIndex++
                playbackBlank = false
            } else {
                showing = false
                playbackBlank = false
                shownIndex = sequence.lastIndex.coerceAtLeast(0)
                inputIndex = 0
                acceptingInput = false
                // The GET READY delay starts only once the last cue's gap has ended.
                inputDelayMs = INPUT_DELAY_MS
                candidate = null
                holdMs = 0f
                detectedShape = null
                mustLeaveShape = null
                gestures.reset()
                lastSampleAt = -1L
            }
        }
    }

    override fun update(input: GameInput) {
        if (showing) {
            advanceCues(input.dtMs)
            return
        }

        if (!acceptingInput) {
            inputDelayMs = (inputDelayMs - input.dtMs).coerceAtLeast(0f)
            if (inputDelayMs <= 0f) {
                acceptingInput = true
                // Reset again here so the first sample after the delay contributes a zero delta
                // instead of the whole waiting time.
                lastSampleAt = -1L
            }
            return
        }

        // Frames without a new, strictly later sample are skipped entirely, so hold time only
        // advances on real samples.
        val sampleDtMs = acceptSampleDelta(input) ?: return

        val hand = input.nextHand()
        if (hand == null) {
            clearInput()
            return
        }
        val analysis = gestures.interpret(hand)
        // Low-confidence readings are handled exactly like an unrecognised shape.
        val shape = if (analysis.confidence >= 0.12f) analysis.gesture.asHandShape() else null
        detectedShape = shape
        if (shape == null) {
            candidate = null
            holdMs = 0f
            return
        }
        // The previous accepted shape must be released before it counts again.
        if (shape == mustLeaveShape) {
            candidate = null
            holdMs = 0f
            return
        }

        // Hold time grows by sample gaps, and a new candidate starts at zero. With samples 100 ms
        // apart, a shape is accepted on its fifth sample, when the hold reaches 400 ms.
        if (candidate == shape) holdMs += sampleDtMs else {
            candidate = shape
            holdMs = 0f
        }
        if (holdMs < HOLD_MS) return
        // This is cleared only when a different shape completes a hold. A lost hand or an unclear
        // reading leaves the previous shape blocked.
        mustLeaveShape = null
        // A wrong shape is judged only after a full hold, so passing briefly through other shapes
        // is not a mistake.
        if (shape == sequence[inputIndex]) {
            inputIndex++
            mustLeaveShape = shape
            candidate = null
            holdMs = 0f
            if (inputIndex == sequence.size) {
                // The score grows with length: a 3-shape sequence is worth 260 + 135 = 395.
                emit(GameEvent(260 + sequence.size * 45, "SEQUENCE!"))
                round++
                sequence = makeSequence((2 + round / 2).coerceAtMost(5))
                startShowing()
                clearInput()
            }
        } else {
            mistakes++
            emit(GameEvent(0, "TRY AGAIN", false))
            // The sequence is left unchanged, so after a mistake the same shapes are shown again
            // from the start.
            startShowing()
            clearInput()
        }
    }

    /**
     * Returns the milliseconds since the previous accepted sample, or null for a missing, repeated
     * or older timestamp. Capping at 220 ms means no single gap can reach HOLD_MS by itself.
     */
    private fun acceptSampleDelta(input: GameInput): Float? {
        if (!input.newSample) return null
        val timestamp = input.frame.timestampMs
        if (timestamp <= lastSampleAt) return null
        val previous = lastSampleAt
        lastSampleAt = timestamp
        return if (previous < 0L) 0f else (timestamp - previous).coerceAtMost(220L).toFloat()
    }

    private fun startShowing() {
        showing = true
        shownIndex = 0
        inputIndex = 0
        playbackBlank = false
        playbackPhaseMs = 0f
        acceptingInput = false
        // The delay is zero here and is set only when playback finishes.
        inputDelayMs = 0f
        candidate = null
        holdMs = 0f
        detectedShape = null
        mustLeaveShape = null
        gestures.reset()
    }

    private fun makeSequence(length: Int): List<HandShape> {
        return buildList {
            repeat(length) {
                // Excluding the previous entry keeps neighbours distinct, so blocking the last
                // accepted shape never blocks the next expected one.
                add(HandShape.entries.filterNot { lastOrNull() == it }.random(random))
            }
        }
    }

    companion object {
        private const val SHOW_MS = 1_400f
        private const val BLANK_MS = 280f
        private const val HOLD_MS = 340f
        private const val INPUT_DELAY_MS = 700f
    }
}
