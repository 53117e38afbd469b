/*
 * Every property holds a fixed value (UNKNOWN or false) and every method has an empty body. Calls
 * from the activity lifecycle and the UI therefore change nothing, and the activity argument is
 * not stored.
 */
package dev.fenbetra.emotion.ads

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

class AdsController(activity: ComponentActivity) {
    val audience: AdAudience = AdAudience.UNKNOWN
    val enabled: Boolean = false
    val needsAgeScreen: Boolean = false
    val restartRequired: Boolean = false
    val privacyOptionsRequired: Boolean = false
    val rewardedReady: Boolean = false
    /**
     * Only this class can assign it, and no method here does.
     */
    var declaredAdult: Boolean = false
        private set
    val adsAllowed: Boolean = false

    fun onAppStarted() {}
    fun onAppStopped() {}
    fun dispose() {}
    fun selectAudience(value: AdAudience) {}
    fun showAgeScreen() {}
    fun setAdsAllowed(value: Boolean) {}

    @Composable
    fun Banner() {}
    fun setHome(value: Boolean) {}
    fun managePrivacy() {}
    fun onRoundCompleted() {}
    fun maybeShowInterstitial() {}
    fun offerReward(award: () -> Unit) {}
}
