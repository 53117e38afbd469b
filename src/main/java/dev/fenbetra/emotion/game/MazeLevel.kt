/*
 * Bundles a named maze layout with start, goal, walls and pits.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point

data class MazeLevel(
    val name: String,
    val start: Point,
    val goal: Point,
    val walls: List<MazeWall>,
    val pits: List<MazePit>,
)
