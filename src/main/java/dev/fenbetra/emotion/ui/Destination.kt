/*
 * Lists the app's destinations, each pairing a display title with the tracking mode it needs and,
 * for game screens, the GameKind to run. Four entries carry no game: the home screen, the gyro
 * range screen and the two tracking labs.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.tracking.TrackingMode

/**
 * game defaults to null, and GameOrientation.forGame maps a null kind to portrait.
 */
enum class Destination(
    val title: String,
    val mode: TrackingMode,
    val game: GameKind? = null,
) {
    HOME("e-motion", TrackingMode.HANDS),
    GYRO_RANGE("Gyro Range", TrackingMode.HANDS),
    PINCH_POP("Pinch Pop", TrackingMode.HANDS, GameKind.PINCH_POP),
    FINGER_TRAIL("Finger Trail", TrackingMode.HANDS, GameKind.FINGER_TRAIL),
    HAND_SHAPES("Hand Shapes", TrackingMode.HANDS, GameKind.HAND_SHAPES),
    ORB_GRAB("Orb Grab", TrackingMode.HANDS, GameKind.ORB_GRAB),
    STAR_TOUCH("Star Touch", TrackingMode.HANDS, GameKind.STAR_TOUCH),
    FINGER_DODGE("Finger Dodge", TrackingMode.HANDS, GameKind.FINGER_DODGE),
    FINGER_MAZE("Finger Maze", TrackingMode.HANDS, GameKind.FINGER_MAZE),
    GESTURE_SIMON("Gesture Memory", TrackingMode.HANDS, GameKind.GESTURE_SIMON),
    /**
     * Entry names need not match their GameKind: KEEPER runs GOALKEEPER, MATCH runs HAND_MATCH.
     */
    KEEPER("Goalkeeper", TrackingMode.HANDS, GameKind.GOALKEEPER),
    /**
     * Body Dodge is the first entry using POSE tracking; seven entries in all use it, counting
     * POSE_LAB, and the rest use HANDS.
     */
    DODGE("Body Dodge", TrackingMode.POSE, GameKind.BODY_DODGE),
    MATCH("Hand Match", TrackingMode.HANDS, GameKind.HAND_MATCH),
    CATCH("Catch Rush", TrackingMode.HANDS, GameKind.CATCH_RUSH),
    BALLOON("Balloon Keep-Up", TrackingMode.HANDS, GameKind.BALLOON),
    BUILDER("Brick Builder", TrackingMode.HANDS, GameKind.BRICK_BUILDER),
    SLICE("Slice Rush", TrackingMode.POSE, GameKind.SLICE_RUSH),
    RUN("Run Rush", TrackingMode.POSE, GameKind.RUN_RUSH),
    WALL("Hole in the Wall", TrackingMode.POSE, GameKind.HOLE_WALL),
    FULL_KEEPER("Full-Body Keeper", TrackingMode.POSE, GameKind.FULL_BODY_KEEPER),
    MAZE("Tilt Maze", TrackingMode.POSE, GameKind.TILT_MAZE),
    HAND_LAB("Hand tracking lab", TrackingMode.HANDS),
    POSE_LAB("Body tracking lab", TrackingMode.POSE),
}
