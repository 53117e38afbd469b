/*
 * Lists the body moves a player can be asked to make, each with a short title and a fuller
 * instruction.
 */
package dev.fenbetra.emotion.game

enum class BodyAction(val title: String, val instruction: String) {
    LEFT("LEAN LEFT", "Lean your shoulders to the left"),
    RIGHT("LEAN RIGHT", "Lean your shoulders to the right"),
    CROUCH("GET LOW", "Bend your knees and lower your body"),
    HANDS_UP("HANDS UP", "Raise both hands above your shoulders")
}
