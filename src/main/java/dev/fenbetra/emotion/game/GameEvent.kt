/*
 * Pairs a point amount with a message, and success defaults to true.
 */
package dev.fenbetra.emotion.game

data class GameEvent(val points: Int, val message: String, val success: Boolean = true)
