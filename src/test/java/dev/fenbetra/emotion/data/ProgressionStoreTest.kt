/*
 * Drives ProgressionStore.record against an in-memory Preferences object and checks the award each
 * round returns, the stored best scores and the totals read back, then checks the level curve. One
 * prefs object carries state across all four rounds of the first test, so their order matters.
 */
package dev.fenbetra.emotion.data

import androidx.datastore.preferences.core.mutablePreferencesOf
import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.game.GameMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressionStoreTest {
    @Test
    fun recordKeepsBestsCountsRoundsAndUnlocksOnce() {
        val prefs = mutablePreferencesOf()
        val first = ProgressionStore.record(prefs, GameKind.CATCH_RUSH, GameMode.STANDARD, 150)
        // The first round sets a record and unlocks three achievements at once, including CENTURY
        // at a score of 150.
        assertEquals(RoundAward(75, 1, 1, true, listOf(Achievement.FIRST_ROUND, Achievement.FIRST_RECORD, Achievement.CENTURY)), first)

        val lower = ProgressionStore.record(prefs, GameKind.CATCH_RUSH, GameMode.STANDARD, 120)
        assertFalse(lower.newRecord)
        assertTrue(lower.unlocked.isEmpty())
        // The lower 120 leaves the stored best at 150 and unlocks nothing a second time.
        assertEquals(150, prefs[ScoreStore.key(GameKind.CATCH_RUSH)])

        // A null kind is the gyro range: its own best, a hand round, one more distinct game.
        val gyro = ProgressionStore.record(prefs, null, GameMode.STANDARD, 30)
        assertTrue(gyro.newRecord)
        ProgressionStore.record(prefs, GameKind.BODY_DODGE, GameMode.STANDARD, -5)
        val progress = ProgressionStore.read(prefs)
        // XP is the sum of the four awards, 230 in all. The rounds are three hand rounds (the gyro
        // one counts as a hand round) plus one body round, across three distinct games.
        assertEquals(GameProgress(xp = 75 + 52 + 63 + 40, rounds = 4, personalRecords = 2, handRounds = 3, bodyRounds = 1,
            distinctGames = 3, achievements = setOf(Achievement.FIRST_ROUND, Achievement.FIRST_RECORD, Achievement.CENTURY),
            gyroBest = 30), progress)
        // The −5 round is stored as a best of 0, and personalRecords stays at 2, counting only the
        // 150 and the gyro 30.
        assertEquals(0, prefs[ScoreStore.key(GameKind.BODY_DODGE)])
        // 230 XP lies between the level-2 threshold of 100 and the level-3 threshold of 300.
        assertEquals(2, progress.level)
    }

    @Test
    fun levelsFollowTheTriangularCurveAndStopAtOneHundred() {
        // Level n starts at 100 × n(n − 1) / 2 XP: level 2 at 100 and level 3 at 300, so 99 is
        // still level 1.
        assertEquals(1, ProgressionStore.levelForXp(99))
        assertEquals(2, ProgressionStore.levelForXp(100))
        assertEquals(3, ProgressionStore.levelForXp(300))
        // Even Int.MAX_VALUE XP is capped at level 100.
        assertEquals(100, ProgressionStore.levelForXp(Int.MAX_VALUE))
        // 150 XP is 50 into level 2's 200-XP span from 100 to 300, which gives 0.25.
        assertEquals(0.25f, GameProgress(xp = 150).levelFraction, 0f)
    }
}
