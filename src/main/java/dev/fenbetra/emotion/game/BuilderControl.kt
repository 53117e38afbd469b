/*
 * Lists the builder's control buttons, each with the text label shown for it.
 */
package dev.fenbetra.emotion.game

enum class BuilderControl(val label: String) {
    TYPE("Brick"), COLOR("Color"), ROTATE("Rotate"), UP("Layer +"), DOWN("Layer −"),
    ERASE("Erase"), UNDO("Undo"), TEST("Test build"), MODE("Mode")
}
