/*
 * Stores a brick kind's footprint in grid cells and its display label.
 */
package dev.fenbetra.emotion.game

data class BrickType(val width: Int, val depth: Int, val label: String)
