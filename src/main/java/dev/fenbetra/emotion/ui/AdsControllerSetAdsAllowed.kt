/*
 * Wraps an AdsController as a Boolean callback passing its argument to setAdsAllowed.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.ads.AdsController

internal class AdsControllerSetAdsAllowed(private val receiver: AdsController) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean): Unit = receiver.setAdsAllowed(p1)
}
