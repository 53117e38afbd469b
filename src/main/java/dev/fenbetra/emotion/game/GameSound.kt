/*
 * Five sound cue names with no attached data or behaviour.
 */
package dev.fenbetra.emotion.game

enum class GameSound { READY, GO, HIT, MISS, FINISH }
