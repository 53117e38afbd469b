/*
 * Holds the player's toggles and saved best scores. best looks up a score keyed as "kind id:mode
 * name", falling back to keeperBest or dodgeBest when no keyed entry exists.
 */
package dev.fenbetra.emotion.data

import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.game.GameMode

data class Settings(
    val sound: Boolean = true,
    val cpu: Boolean = false,
    val diagnostics: Boolean = false,
    val keeperBest: Int = 0,
    val dodgeBest: Int = 0,
    val singleHand: Boolean = true,
    val bestScores: Map<String, Int> = emptyMap(),
    val progression: GameProgress = GameProgress()
) {
    fun best(kind: GameKind, mode: GameMode = GameMode.STANDARD): Int =
        bestScores["${kind.id}:${mode.name}"] ?: when (kind) {
            GameKind.GOALKEEPER -> keeperBest
            // Body dodge uses dodgeBest only in STANDARD mode; other modes and kinds without a
            // keyed score give 0.
            GameKind.BODY_DODGE -> if (mode == GameMode.STANDARD) dodgeBest else 0
            else -> 0
        }
}
