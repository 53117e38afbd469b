package dev.fenbetra.emotion.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: launches MainActivity in Robolectric and prints what home shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val texts = Screen().texts()
        texts.forEach { println("| $it") }
        assertEquals(Destination.HOME.title, texts.first())
    }
}
