/*
 * Picks the Activity screen orientation constant for a game screen.
 */
package dev.fenbetra.emotion.ui

import android.content.pm.ActivityInfo

import dev.fenbetra.emotion.game.GameKind

/**
 * Orientation per game. Gyro mode, the hand games listed below and the case with
 * no game use portrait; every other game uses landscape.
 */
object GameOrientation {
    fun forGame(
        kind: GameKind?,
        gyro: Boolean = false,
    ): Int {
        // gyro wins over kind: with gyro true even a landscape game such as BODY_DODGE gets
        // portrait.
        if (gyro) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Any unlisted kind falls to else and gets landscape, including hand games such as
        // CATCH_RUSH or BALLOON.
        return when (kind) {
            GameKind.PINCH_POP,
            GameKind.FINGER_TRAIL,
            GameKind.HAND_SHAPES,
            GameKind.ORB_GRAB,
            GameKind.STAR_TOUCH,
            GameKind.FINGER_DODGE,
            GameKind.GESTURE_SIMON,
            GameKind.FINGER_MAZE,
            null,
            -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }
}
