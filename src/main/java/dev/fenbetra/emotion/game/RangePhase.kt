/*
 * The four states of a range session: ready, playing, paused, finished.
 */
package dev.fenbetra.emotion.game

enum class RangePhase { READY, PLAYING, PAUSED, FINISHED }
