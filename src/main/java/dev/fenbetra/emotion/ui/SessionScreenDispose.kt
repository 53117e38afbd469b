/*
 * Undoes a game session's screen setup when its effect is disposed: detaches the lifecycle
 * observer, stops the stage view, closes audio and shows system bars again.
 */
package dev.fenbetra.emotion.ui

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import dev.fenbetra.emotion.audio.GameAudio
import dev.fenbetra.emotion.render.MotionView

internal class SessionScreenDispose(val owner: LifecycleOwner, val observer: LifecycleEventObserver, val audio: GameAudio, val insets: WindowInsetsControllerCompat, val screenWasKeptOn: Boolean, val activity: Activity, val stage: MutableState<MotionView?>) : DisposableEffectResult {
    override fun dispose() {
                    // Removed first, so lifecycle events no longer reach the observer during the
                    // teardown below.
                    owner.lifecycle.removeObserver(observer)
                    // Stop the stage in case it is still running.
                    stage.value?.stop()
                    audio.close()
                    insets.show(WindowInsetsCompat.Type.systemBars())
                    // When screenWasKeptOn is true the keep-screen-on flag is left set; only a
                    // false value clears it.
                    if (!screenWasKeptOn) {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
    }
}
