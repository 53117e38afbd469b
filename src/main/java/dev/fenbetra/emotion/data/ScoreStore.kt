/*
 * Maps each game and mode to a preferences key for its best score. It raises that best only when a
 * new score beats it.
 */
package dev.fenbetra.emotion.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.game.GameMode

object ScoreStore {
    /**
     * Goalkeeper shares one key across all modes; other combinations use best_<id>_<mode>.
     */
    fun key(kind: GameKind, mode: GameMode = GameMode.STANDARD): Preferences.Key<Int> = when {
        kind == GameKind.GOALKEEPER -> intPreferencesKey("keeper_best")
        // Standard body dodge keeps its own dedicated key.
        kind == GameKind.BODY_DODGE && mode == GameMode.STANDARD -> intPreferencesKey("dodge_best")
        else -> intPreferencesKey("best_${kind.id}_${mode.name}")
    }

    fun record(preferences: MutablePreferences, kind: GameKind, mode: GameMode, score: Int) {
        val value = key(kind, mode)
        // Negative scores are stored as 0, and a lower score leaves the best unchanged.
        preferences[value] = maxOf(preferences[value] ?: 0, score.coerceAtLeast(0))
    }
}
