/*
 * Holds one rule as a key, a target value, a tolerance, a weight and a minimum flag that is false
 * by default.
 */
package dev.fenbetra.emotion.game

internal data class FitRule(
    val key: String,
    val value: Float,
    val tolerance: Float,
    val weight: Float,
    val minimum: Boolean = false,
)
