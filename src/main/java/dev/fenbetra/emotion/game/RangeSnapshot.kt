/*
 * Immutable value holding a range session's phase, remaining seconds, hit and miss counts, target,
 * and alignment and tracking flags.
 */
package dev.fenbetra.emotion.game

data class RangeSnapshot(
    val phase: RangePhase,
    val remainingSeconds: Int,
    val hits: Int,
    val misses: Int,
    val target: AimProjection.Offset?,
    val aligned: Boolean,
    val trackingReady: Boolean,
)
