/*
 * The latest tracking result a game session has received from its camera, which the stage reads
 * on every tick.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.tracking.TrackingFrame

data class MotionField(val frame: TrackingFrame)
