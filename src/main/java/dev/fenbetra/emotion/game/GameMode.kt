/*
 * Lists three game modes, each carrying a human-readable label string.
 */
package dev.fenbetra.emotion.game

enum class GameMode(val label: String) {
    STANDARD("Play"),
    SEQUENCE("Memory sequence"),
    HURDLES("Hurdles")
}
