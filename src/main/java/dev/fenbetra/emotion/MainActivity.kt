/*
 * Hosts the Compose app and forwards activity lifecycle events to the ads controller: start and
 * stop become onAppStarted and onAppStopped, and destroy disposes it. Screen orientation comes
 * from GameOrientation at first launch and again whenever a game is applied.
 */
package dev.fenbetra.emotion

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dev.fenbetra.emotion.ads.AdsController
import dev.fenbetra.emotion.game.GameKind
import dev.fenbetra.emotion.ui.EmotionApp
import dev.fenbetra.emotion.ui.GameOrientation

class MainActivity : ComponentActivity() {
    private val adsController by lazy { AdsController(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh creation with no orientation already requested, so recreating
        // the activity keeps the orientation a game applied.
        if (savedInstanceState == null && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = GameOrientation.forGame(null)
        }
        enableEdgeToEdge()
        setContent { EmotionApp(adsController = adsController) }
    }

    override fun onStart() {
        super.onStart()
        adsController.onAppStarted()
    }

    override fun onStop() {
        adsController.onAppStopped()
        super.onStop()
    }

    override fun onDestroy() {
        adsController.dispose()
        super.onDestroy()
    }

    fun applyGameOrientation(kind: GameKind?, gyro: Boolean = false) {
        val target = GameOrientation.forGame(kind, gyro)
        // Comparing first means an unchanged target issues no new orientation request.
        if (requestedOrientation != target) {
            requestedOrientation = target
        }
    }
}
