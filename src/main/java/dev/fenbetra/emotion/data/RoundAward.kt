/*
 * Returns the result of one recorded round: xp, level change, new record, unlocks.
 */
package dev.fenbetra.emotion.data

data class RoundAward(
    val xpEarned: Int,
    val levelBefore: Int,
    val levelAfter: Int,
    val newRecord: Boolean,
    val unlocked: List<Achievement>
)
