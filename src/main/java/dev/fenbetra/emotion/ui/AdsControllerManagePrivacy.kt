/*
 * Wraps an AdsController as a no-argument callback that calls managePrivacy.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.ads.AdsController

internal class AdsControllerManagePrivacy(private val receiver: AdsController) : () -> Unit {
    override fun invoke(): Unit = receiver.managePrivacy()
}
