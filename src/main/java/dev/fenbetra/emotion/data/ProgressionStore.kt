/*
 * Keeps career progress in preferences. read builds a GameProgress from stored counters and flags,
 * and record applies one finished round to a MutablePreferences. record reads the state before the
 * round, updates the best score, the visited flag, the round counters and xp, then reads again to
 * decide which achievements newly unlock and marks them. A null kind stands for the gyro-range
 * game, whose best is kept under its own key. Levels follow a triangular xp curve that stops at
 * level 100.
 */
package dev.fenbetra.emotion.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.game.GameMode
import dev.fenbetra.emotion.tracking.TrackingMode

object ProgressionStore {
    private val xpKey = intPreferencesKey("career_xp_v1")
    private val roundsKey = intPreferencesKey("career_rounds_v1")
    private val recordsKey = intPreferencesKey("career_records_v1")
    private val handKey = intPreferencesKey("career_hands_v1")
    private val bodyKey = intPreferencesKey("career_body_v1")
    /**
     * Holds the best score for rounds recorded with a null kind.
     */
    private val gyroKey = intPreferencesKey("best_gyro-range_STANDARD")
    /**
     * One flag per game id, set after that game finishes a round; read counts these flags for
     * distinctGames.
     */
    private fun visitedKey(gameId: String) =
        booleanPreferencesKey("career_visited_$gameId")
    private fun achievementKey(achievement: Achievement) =
        booleanPreferencesKey("career_achievement_${achievement.name}")

    /** Grows at +100 per level: level 1 starts at 0, level 2 at 100, level 3 at 300... */
    fun levelStart(level: Int): Int {
        // A level below 1 counts as 0 completed levels. Using Long and capping at 999 keeps
        // 100*999*1000/2 within Int.
        val completed = (level - 1).coerceIn(0, 999).toLong()
        return (100L * completed * (completed + 1L) / 2L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun levelForXp(xp: Int): Int {
        var level = 1
        // Scans upward from level 1 and stops at 100, so any xp at or above levelStart(101) =
        // 505,000 still gives 100. For example, xp 299 gives 2 and xp 300 gives 3.
        while (level < 100 && xp >= levelStart(level + 1)) level += 1
        return level
    }

    /**
     * Missing keys read as 0, and negative stored values clamp to 0.
     */
    fun read(preferences: Preferences): GameProgress = GameProgress(
        xp = (preferences[xpKey] ?: 0).coerceAtLeast(0),
        rounds = (preferences[roundsKey] ?: 0).coerceAtLeast(0),
        personalRecords = (preferences[recordsKey] ?: 0).coerceAtLeast(0),
        handRounds = (preferences[handKey] ?: 0).coerceAtLeast(0),
        bodyRounds = (preferences[bodyKey] ?: 0).coerceAtLeast(0),
        distinctGames = (GameKind.entries.count {
            // Counts visited GameKind ids, then adds one more when the gyro-range flag is set.
            preferences[visitedKey(it.id)] == true
        } + if (preferences[visitedKey("gyro-range")] == true) 1 else 0),
        achievements = Achievement.entries
            .filterTo(linkedSetOf()) { preferences[achievementKey(it)] == true },
        gyroBest = (preferences[gyroKey] ?: 0).coerceAtLeast(0)
    )

    fun record(
        preferences: MutablePreferences,
        kind: GameKind?,
        mode: GameMode,
        rawScore: Int
    ): RoundAward {
        // This snapshot is taken before any write, so the counters below build on the old values
        // and levelBefore reflects the prior xp.
        val before = read(preferences)
        val gameId = kind?.id ?: "gyro-range"
        val score = rawScore.coerceAtLeast(0)
        val scoreKey = if (kind == null) gyroKey else ScoreStore.key(kind, mode) ?: gyroKey
        val previousBest = (preferences[scoreKey] ?: 0).coerceAtLeast(0)
        // Compares against the stored best before it is overwritten. A score of 0 with no prior
        // best is not a record.
        val newRecord = score > previousBest
        if (kind == null) preferences[gyroKey] = maxOf(previousBest, score)
        else ScoreStore.record(preferences, kind, mode, score)

        preferences[visitedKey(gameId)] = true
        // The counters add in Long and clamp at Int.MAX_VALUE so they cannot wrap.
        preferences[roundsKey] = (before.rounds.toLong() + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        preferences[recordsKey] = (
            before.personalRecords.toLong() + if (newRecord) 1L else 0L
        ).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Rounds whose kind uses POSE tracking count as body rounds. Every other round, including
        // null-kind rounds, counts as a hand round.
        if (kind?.mode == TrackingMode.POSE) {
            preferences[bodyKey] = (before.bodyRounds.toLong() + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            preferences[handKey] = (before.handRounds.toLong() + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }

        // A score of 150 with a new record earns 40 + 15 + 20 = 75 xp. The score part adds at most
        // 20.
        val xpEarned = 40 + score.coerceAtMost(200) / 10 + if (newRecord) 20 else 0
        preferences[xpKey] = (before.xp.toLong() + xpEarned).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        // Reads again after the writes so the thresholds see this round's counts and xp.
        val after = read(preferences)
        val unlocked = Achievement.entries.filter { achievement ->
            val earned = when (achievement) {
                Achievement.FIRST_ROUND -> after.rounds >= 1
                Achievement.FIRST_RECORD -> after.personalRecords >= 1
                Achievement.TEN_ROUNDS -> after.rounds >= 10
                Achievement.FIFTY_ROUNDS -> after.rounds >= 50
                Achievement.FIVE_HANDS -> after.handRounds >= 5
                Achievement.THREE_BODY -> after.bodyRounds >= 3
                Achievement.FIVE_GAMES -> after.distinctGames >= 5
                Achievement.LEVEL_FIVE -> after.level >= 5
                // Checks only this round's score, not any stored total.
                Achievement.CENTURY -> score >= 100
            }
            // Skips flags that are already stored, so unlocked lists only achievements first
            // earned in this round.
            earned && preferences[achievementKey(achievement)] != true
        }
        unlocked.forEach { preferences[achievementKey(it)] = true }
        return RoundAward(
            xpEarned = xpEarned,
            levelBefore = before.level,
            levelAfter = after.level,
            newRecord = newRecord,
            unlocked = unlocked
        )
    }
}
