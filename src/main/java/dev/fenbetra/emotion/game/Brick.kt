/*
 * Represents a placed brick whose footprint comes from its type, with width and depth swapped when
 * rotated; cells lists every grid cell the brick covers.
 */
package dev.fenbetra.emotion.game

data class Brick(val x: Int, val row: Int, val layer: Int, val type: Int, val color: Int, val rotated: Boolean = false) {
    val width get() = if (rotated) BuilderMechanic.TYPES[type].depth else BuilderMechanic.TYPES[type].width
    val depth get() = if (rotated) BuilderMechanic.TYPES[type].width else BuilderMechanic.TYPES[type].depth

    fun cells() = buildList {
        for (px in x until x + width) for (pr in row until row + depth) add(px to pr)
    }
}
