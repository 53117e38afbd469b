/*
 * Five hand shapes, each pairing a display label with its finger count.
 */
package dev.fenbetra.emotion.game

/** Hand shapes told apart by finger count. */
enum class HandShape(val label: String, internal val fingerCount: Int) {
    FIST("FIST", 0), ONE("1 FINGER", 1), TWO("2 FINGERS", 2),
    THREE("3 FINGERS", 3), OPEN("OPEN PALM", 4),
}
