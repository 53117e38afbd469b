/*
 * Shows at most one interstitial per pending home request.
 */
package dev.fenbetra.emotion.ui

import androidx.compose.runtime.MutableState

import dev.fenbetra.emotion.ads.AdsController

internal suspend fun maybeShowHomeInterstitial(
    adsController: AdsController?,
    pendingHomeInterstitial: MutableState<Boolean>,
) {
    if (pendingHomeInterstitial.value) {
        // Cleared even when adsController is null, so the request is dropped, not retried.
        pendingHomeInterstitial.value = false
        adsController?.maybeShowInterstitial()
    }
}
