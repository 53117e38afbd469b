/*
 * Target poses for the wall, each with its on-screen label.
 */
package dev.fenbetra.emotion.game

enum class WallPose(val label: String) {
  UP("HANDS UP"),
  CROUCH("CROUCH LOW"),
  LEFT("LEAN LEFT"),
  RIGHT("LEAN RIGHT"),
  LEFT_DIAGONAL("LEFT DIAGONAL"),
  RIGHT_DIAGONAL("RIGHT DIAGONAL"),
}
