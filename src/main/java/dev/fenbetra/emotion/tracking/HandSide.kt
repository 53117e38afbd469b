/*
 * Identifies the hand and keys the interpreter's per-side pinch state.
 */
package dev.fenbetra.emotion.tracking

enum class HandSide {
    LEFT,
    RIGHT,
}
