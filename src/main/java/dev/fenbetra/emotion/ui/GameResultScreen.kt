/*
 * Draws the end-of-round results overlay as a scrim covering the screen, with a centred,
 * scrollable card stacked top to bottom. The card shows the score and best, then either a saving
 * notice or the awarded XP and unlocks, then level progress, then two actions. It keeps no state
 * of its own: everything shown comes from the parameters, and both buttons only call the callbacks
 * they were given.
 */
package dev.fenbetra.emotion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenbetra.emotion.data.GameProgress
import dev.fenbetra.emotion.data.RoundAward
import kotlin.math.max

/**
 * Shared palette for the panel; panelInk serves three roles: the scrim at 0.94 alpha, the replay
 * button's content colour and the progress track.
 */
private val panelBackground = Color(0xFF192536)
private val panelInk = Color(0xFF0C1622)
private val panelAccent = Color(0xFF7CE4D8)
private val panelCoral = Color(0xFFFFA78F)
private val panelText = Color(0xFFD6E1EB)

/**
 * Full-screen results panel shown after a round: score, personal best, awarded XP and
 * level progress, with replay and home actions.
 */
@Composable
fun GameResultScreen(
    title: String,
    score: Int,
    scoreLabel: String,
    best: Int,
    progress: GameProgress,
    award: RoundAward?,
    replayHint: String,
    onReplay: () -> Unit,
    onHome: () -> Unit
) {
    // Fills the whole screen so the nearly opaque scrim hides whatever is beneath, and centres the
    // card; the "game-results" tag lets UI tests find the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(panelInk.copy(alpha = 0.94f))
            .testTag("game-results"),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: the rounded background comes before verticalScroll, so the card
        // keeps its 94% by 96% frame while content scrolls inside it, and the padding comes after
        // scroll, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.96f)
                .background(panelBackground, RoundedCornerShape(22.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "ROUND COMPLETE",
                color = panelAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
            Text(
                title,
                color = Color.White,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Shows the raw score under the "result-score" tag; its meaning comes from scoreLabel
            // just below.
            Text(
                score.toString(),
                modifier = Modifier.testTag("result-score"),
                color = Color.White,
                fontSize = 49.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                scoreLabel.uppercase(),
                color = panelText,
                fontSize = 11.sp,
                letterSpacing = 1.sp
            )
            // Uses the larger of score and best, so a round that beats the stored best already
            // shows it; for example, score 120 and best 95 shows 120.
            Text(
                "Personal best  ·  ${max(score, best)}",
                color = panelCoral,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A null award means the round's reward is not available yet; the placeholder reuses
            // the "result-award" tag, so tests find one node in either state.
            if (award == null) {
                Text(
                    "Saving your progress on this device…",
                    modifier = Modifier.testTag("result-award"),
                    color = panelText,
                    fontSize = 12.sp
                )
            } else {
                // With xpEarned 40 and newRecord true this reads "+40 XP · NEW RECORD"; with
                // newRecord false only "+40 XP".
                Text(
                    "+${award.xpEarned} XP" + if (award.newRecord) "  ·  NEW RECORD" else "",
                    modifier = Modifier.testTag("result-award"),
                    color = panelAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Requires a strict increase, so equal levels before and after show no level-up
                // line.
                if (award.levelAfter > award.levelBefore) {
                    Text(
                        "LEVEL UP  ·  ${award.levelAfter}",
                        color = panelCoral,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Adds one line per unlocked achievement, in list order; an empty list adds
                // nothing.
                award.unlocked.forEach { achievement ->
                    Text(
                        "ACHIEVEMENT  ·  ${achievement.title}",
                        color = panelAccent,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Level and XP are read from progress, not award, so this row shows even while the
            // award is still null.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "LEVEL ${progress.level}",
                    color = panelText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${progress.xp} XP",
                    color = panelText,
                    fontSize = 12.sp
                )
            }
            // The fraction is passed as a lambda, so it is read when the indicator draws rather
            // than when this function composes.
            LinearProgressIndicator(
                progress = { progress.levelFraction },
                modifier = Modifier.fillMaxWidth(),
                color = panelAccent,
                trackColor = panelInk
            )
            // The replay button calls onReplay directly; the screen does not close itself, so
            // dismissing it is left to the caller.
            Button(
                onClick = onReplay,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("result-replay"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = panelAccent,
                    contentColor = panelInk
                )
            ) {
                Text("Play again")
            }
            OutlinedButton(
                onClick = onHome,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("result-home"),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                border = BorderStroke(1.dp, panelText)
            ) {
                Text("Back to games")
            }
            // The hint text sits last, below both buttons, and is centred so that longer text
            // wraps evenly.
            Text(
                replayHint,
                color = panelText,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
