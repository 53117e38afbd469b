/*
 * Holds one pinch reading: whether pinching, a normalized distance and a confidence.
 */
package dev.fenbetra.emotion.tracking

data class PinchState(val isPinching: Boolean, val normalizedDistance: Float, val confidence: Float)
