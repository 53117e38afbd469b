/*
 * Attaches one preferences DataStore, named emotion, to the Application.
 *
 * Keeps player settings, personal bests and progression in a Preferences DataStore and republishes
 * them as one Settings value. Reads go from store.data through an error filter and a mapping into
 * a StateFlow. Each setter and record launches its own edit in viewModelScope, so a write appears
 * in settings only after the DataStore emits again.
 */
package dev.fenbetra.emotion.data

import android.app.Application
import android.os.Build
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.game.GameMode
import java.io.IOException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private val Application.preferences by preferencesDataStore(name = "emotion")

/**
 * Owns the Preferences-DataStore that keeps settings across process death: sound, CPU mode,
 * single-hand mode, the personal bests, progression, and the opt-in diagnostics flag. Reads are a
 * [StateFlow]; writes are tiny suspend edits. The diagnostics flag defaults off.
 */
class AppModel(application: Application) : AndroidViewModel(application) {
  private val store = application.preferences

  /**
   * These strings are the on-disk key names; renaming one leaves the value already stored under
   * the old name unread.
   */
  private val sound = booleanPreferencesKey("sound")
  private val cpu = booleanPreferencesKey("cpu")
  private val diagnostics = booleanPreferencesKey("diagnostics")
  private val singleHand = booleanPreferencesKey("single_hand")
  private val keeper = intPreferencesKey("keeper_best")
  private val dodge = intPreferencesKey("dodge_best")

  init {
    // On devices with the SM6115 SoC, turn single-hand mode on once. The one-time flag keeps this
    // migration from overriding a player who turns it off afterward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL.equals("SM6115", true)) {
      viewModelScope.launch {
        store.edit {
          val applied = booleanPreferencesKey("oppo_one_hand_profile")
          // The check and both writes run inside one edit transaction, so the flag and the setting
          // are committed together or not at all.
          if (it[applied] != true) {
            it[singleHand] = true
            it[applied] = true
          }
        }
      }
    }
  }

  /**
   * A read IOException becomes empty preferences, so every field falls back to its default; any
   * other error is rethrown. Negative stored bests are clamped, so -3 reads as 0. bestScores holds
   * one "id:MODE" entry for every kind and mode pair. Collectors see Settings() until the first
   * read lands.
   */
  val settings: StateFlow<Settings> =
    store.data
      .catch { error ->
        if (error is IOException) emit(emptyPreferences()) else throw error
      }
      .map { prefs ->
        Settings(
          sound = prefs[sound] ?: true,
          cpu = prefs[cpu] ?: false,
          diagnostics = prefs[diagnostics] ?: false,
          keeperBest = (prefs[keeper] ?: 0).coerceAtLeast(0),
          dodgeBest = (prefs[dodge] ?: 0).coerceAtLeast(0),
          singleHand = prefs[singleHand] ?: true,
          bestScores = GameKind.entries
            .flatMap { kind -> GameMode.entries.map { mode -> "${kind.id}:${mode.name}" to
              (prefs[ScoreStore.key(kind, mode)] ?: 0).coerceAtLeast(0)
            } }
            .toMap(),
          progression = ProgressionStore.read(prefs),
        )
      }
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())

  /**
   * Returns before the write finishes; callers learn the new value from settings.
   */
  fun setSound(value: Boolean) {
    viewModelScope.launch { store.edit { it[sound] = value } }
  }

  fun setCpu(value: Boolean) {
    viewModelScope.launch { store.edit { it[cpu] = value } }
  }

  fun setDiagnostics(value: Boolean) {
    viewModelScope.launch { store.edit { it[diagnostics] = value } }
  }

  fun setSingleHand(value: Boolean) {
    viewModelScope.launch { store.edit { it[singleHand] = value } }
  }

  fun record(kind: GameKind?, score: Int, mode: GameMode = GameMode.STANDARD, onRecorded: (RoundAward) -> Unit = {}) {
    viewModelScope.launch {
      var award: RoundAward? = null
      // award is set inside the edit block, and onRecorded runs only after the edit commits and
      // only when ProgressionStore.record returned a non-null award.
      store.edit { award = ProgressionStore.record(it, kind, mode, score) }
      award?.let(onRecorded)
    }
  }
}
