package dev.fenbetra.emotion.ui

import androidx.lifecycle.ViewModelProvider
import dev.fenbetra.emotion.data.AppModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayOptionsTest {
    @Test
    fun togglesAreSavedAndTheAgeScreenHandsItsChoiceBack() {
        val screen = Screen()
        val model = ViewModelProvider(screen.activity)[AppModel::class.java]
        val settings = { model.settings.value }
        // Every read fills bestScores, so an empty map is the default Settings() before the first one.
        screen.waitFor("settings") { settings().bestScores.isNotEmpty() }
        val before = settings()
        screen.toggle("Sound")
        screen.toggle("CPU tracking")
        screen.toggle("Diagnostics")
        screen.toggle("Single-hand mode")
        screen.waitFor("saved toggles") { settings().singleHand != before.singleHand }
        assertEquals(before.copy(sound = false, cpu = true, diagnostics = true, singleHand = !before.singleHand), settings())

        // The first commit's ads controller is inert: ads stay off and privacy opens nothing.
        screen.toggle("Ads allowed")
        screen.click("Privacy options")
        assertTrue("Play options" in screen.texts())

        screen.click("Age group")
        assertTrue("Choose your age group" in screen.texts())
        screen.click("18 or older")
        screen.click("Continue")
        assertTrue("Play options" in screen.texts())
    }
}
