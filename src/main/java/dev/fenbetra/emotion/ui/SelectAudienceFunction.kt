/*
 * Adapts AdsController.selectAudience into an (AdAudience) -> Unit value usable wherever a plain
 * callback is expected.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.ads.AdAudience
import dev.fenbetra.emotion.ads.AdsController

/** Function reference that forwards the chosen audience to the ads controller. */
internal class SelectAudienceFunction(
    private val receiver: AdsController,
) : (AdAudience) -> Unit {
    override fun invoke(audience: AdAudience) = receiver.selectAudience(audience)
}
