/*
 * Axis-aligned wall covering x to x+w and y to y+h.
 */
package dev.fenbetra.emotion.game

data class MazeWall(val x: Float, val y: Float, val w: Float, val h: Float)
