/*
 * The interpreter chooses a gesture from the number of extended fingers.
 */
package dev.fenbetra.emotion.tracking

enum class HandGesture {
    OPEN_PALM,
    FIST,
    ONE_FINGER,
    TWO_FINGERS,
    THREE_FINGERS,
    UNKNOWN,
}
