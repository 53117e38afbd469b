/*
 * Read-only data class capturing a game's state at one moment.
 */
package dev.fenbetra.emotion.game

data class GameSnapshot(
    val phase: Phase,
    val score: Int,
    val remaining: Int,
    val title: String,
    val hint: String,
    val progress: Float
)
