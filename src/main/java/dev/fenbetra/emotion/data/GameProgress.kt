/*
 * Holds a snapshot of career counters built by ProgressionStore.read. Level values are derived
 * from xp through ProgressionStore's curve.
 */
package dev.fenbetra.emotion.data

data class GameProgress(
    val xp: Int = 0,
    val rounds: Int = 0,
    val personalRecords: Int = 0,
    val handRounds: Int = 0,
    val bodyRounds: Int = 0,
    val distinctGames: Int = 0,
    val achievements: Set<Achievement> = emptySet(),
    val gyroBest: Int = 0
) {
    val level: Int get() = ProgressionStore.levelForXp(xp)
    val currentLevelStart: Int get() = ProgressionStore.levelStart(level)
    val nextLevelStart: Int get() = ProgressionStore.levelStart(level + 1)
    /**
     * Gives progress through the current level. For example, xp 150 at level 2 gives
     * (150-100)/(300-100) = 0.25, and the result is clamped to 0..1.
     */
    val levelFraction: Float
        get() = ((xp - currentLevelStart).toFloat() / (nextLevelStart - currentLevelStart))
            .coerceIn(0f, 1f)
}
