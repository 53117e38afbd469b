/*
 * Base for game mechanics: calibrate succeeds at once unless overridden, and only subclasses can
 * set complete.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.TrackingFrame

abstract class Mechanic(protected val emit: (GameEvent) -> Unit) {
    var complete = false
        protected set

    open val needsCalibration: Boolean get() = false
    open val progress: Float get() = 0f
    open fun calibrate(input: GameInput): Boolean = true
    open fun clearInput() {}

    abstract val title: String
    abstract val hint: String
    abstract fun reset(frame: TrackingFrame)
    abstract fun update(input: GameInput)
}
