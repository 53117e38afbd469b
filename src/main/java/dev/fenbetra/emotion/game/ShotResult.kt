/*
 * Possible outcomes of a shot attempt, including cooldown and not playing.
 */
package dev.fenbetra.emotion.game

enum class ShotResult { HIT, MISS, COOLDOWN, NOT_PLAYING }
