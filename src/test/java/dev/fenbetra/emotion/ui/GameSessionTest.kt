/*
 * Plays a whole Catch Rush session through MainActivity in Robolectric: the camera permission is
 * granted, the missing front camera is reported, and a fake hand is fed straight into the
 * MotionView. The test checks the screen-on flag and landscape lock during play, the award after
 * the first round, and a second round started with Play again. It then checks that going home
 * clears the flag, returns to portrait and shows both rounds and the best score.
 */
package dev.fenbetra.emotion.ui

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import dev.fenbetra.emotion.render.MotionView
import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameSessionTest {
    @Test
    fun catchRushRunsFromTheCameraToTheResultAndBackHome() {
        // Because the permission is granted up front, no request is made and the session goes
        // straight to opening the camera, which Robolectric lacks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = Screen()
        screen.click("Catch Rush")
        screen.waitFor("the missing camera") { "No front camera found" in screen.texts() }
        val window = screen.activity.window
        // Playing keeps the screen on and locks the orientation to landscape.
        assertTrue(window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.activity.requestedOrientation)

        // Robolectric has no camera and the tracking model is a stand-in, so the test plays both:
        // a steady palm, fresh on every display frame.
        val frames: () -> TrackingFrame? = {
            val now = SystemClock.elapsedRealtime()
            TrackingFrame(now, now, 640, 480, hands = listOf(Hand(HandSide.RIGHT, Point(0.5f, 0.6f))))
        }
        // Replaces MotionView's private frames supplier by reflection, so each drawn frame reads a
        // hand timestamped at the current clock.
        MotionView::class.java.getDeclaredField("frames").apply { isAccessible = true }.set(screen.find(MotionView::class.java), frames)
        // Allows at most 40 s of simulated display frames, 16 ms apart.
        screen.advanceUntil("the result", 40) { "Play again" in screen.texts() }
        // The award is written off the main thread, so this waits in real time instead of only
        // moving the clock.
        screen.waitFor("the award") { screen.texts().any { it.endsWith("XP  ·  NEW RECORD") } }
        // The score is the text that directly follows the Catch Rush heading on the result screen.
        val score = screen.texts().let { it[it.indexOf("Catch Rush") + 1] }

        screen.click("Play again")
        // Play again starts a new round at its setup prompt instead of going home.
        assertEquals("SHOW YOUR HAND", screen.texts().first())
        screen.advanceUntil("the second result", 40) { "Play again" in screen.texts() }
        screen.click("Back to games")
        // Leaving the game clears the screen-on flag and restores portrait.
        assertTrue(window.attributes.flags and FLAG_KEEP_SCREEN_ON == 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.requestedOrientation)
        screen.waitFor("both rounds at home") { screen.texts().any { it.contains("· 2 rounds ·") } }
        // The Catch Rush best on home, read as the number after the colon, must be at least the
        // first round's score.
        assertTrue(screen.texts().any { it.startsWith("Catch Rush: ") && it.substringAfter(": ").substringBefore(" ").toInt() >= score.toInt() })
    }
}
