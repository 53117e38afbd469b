/*
 * Lists the phases a game session moves through, from setup and calibration to play, pauses and
 * finish.
 */
package dev.fenbetra.emotion.game

/** Top-level phases of a game session. */
enum class Phase {
    SETUP,

    CALIBRATING,

    /** Short countdown before play begins. */
    COUNTDOWN,

    PLAYING,

    /** Tracking is temporarily unavailable; play halts. */
    TRACKING_PAUSED,

    /** Paused by the user. */
    PAUSED,

    FINISHED,
}
