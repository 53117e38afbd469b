/*
 * Opens every destination from home, checking its heading and that back returns home. It then
 * records a round through AppModel and checks the progress line, the achievement rows, the sorted
 * bests list and the intent opened by a community link.
 */
package dev.fenbetra.emotion.ui

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import dev.fenbetra.emotion.data.AppModel
import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.leminno.LeminnoMajorContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun everyDestinationOpensItsScreenAndBackReturnsHome() {
        val screen = Screen()
        // HOME itself is skipped, since it is already showing.
        Destination.entries.filter { it != Destination.HOME }.forEach { entry ->
            screen.click(entry.title)
            val shown = screen.texts()
            // A game screen's heading shows a zero score, the game's score label and the round
            // length in whole seconds; for example, roundMs 45500 gives "45s". Other destinations
            // show their title.
            val heading = entry.game?.let { "0 ${it.scoreLabel} · ${it.roundMs / 1000}s" } ?: entry.title
            // "Play options" appears only on home, so its absence shows the screen changed.
            assertTrue("${entry.title} shows $shown", heading in shown && "Play options" !in shown)
            screen.activity.onBackPressedDispatcher.onBackPressed()
            screen.settle()
            assertTrue("back from ${entry.title}", "Play options" in screen.texts())
        }
    }

    @Test
    fun homeShowsProgressAchievementsSortedBestsAndOpensLinks() {
        val screen = Screen()
        val model = ViewModelProvider(screen.activity)[AppModel::class.java]
        // The round is recorded through the same AppModel the activity uses, so home updates once
        // the write lands.
        model.record(GameKind.CATCH_RUSH, 150)
        screen.waitFor("the recorded round") { "Catch Rush: 150 points" in screen.texts() }
        val texts = screen.texts()
        // One 150-point round earns 75 XP, which is still level 1.
        assertTrue(texts.any { it.startsWith("Level 1 · 75 XP · 1 rounds · 1 games played") })
        // ★ marks an unlocked achievement and ☆ one still locked.
        assertTrue("★ First move: Complete a round" in texts)
        assertTrue("☆ Finding rhythm: Complete 10 rounds" in texts)
        val bests = texts.subList(texts.indexOf("Bests") + 1, texts.indexOf("Legal and community"))
        // The list has one row per GameKind plus one for the gyro range, which has no GameKind.
        assertEquals(GameKind.entries.size + 1, bests.size)
        // Rows are ordered by the game name before the colon.
        assertEquals(bests.sortedBy { it.substringBefore(':') }, bests)

        val link = LeminnoMajorContract.communityLinks.first()
        screen.click(link.label)
        // The shadow records the started intent instead of opening anything.
        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(link.url, intent.dataString)
    }
}
