/*
 * Result of one interpret call, reporting gesture, confidence, index tip, pinch and finger count.
 */
package dev.fenbetra.emotion.tracking

data class HandGestureSample(
    val gesture: HandGesture,
    val confidence: Float,
    val indexTip: Point?,
    val pinch: PinchState,
    val extendedFingerCount: Int,
)
