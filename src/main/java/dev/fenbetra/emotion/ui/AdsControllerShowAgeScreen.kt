/*
 * Wraps an AdsController as a no-argument callback that calls showAgeScreen.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.ads.AdsController

internal class AdsControllerShowAgeScreen(private val receiver: AdsController) : () -> Unit {
    override fun invoke(): Unit = receiver.showAgeScreen()
}
