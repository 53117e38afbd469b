/*
 * A DisposableEffectResult whose dispose does nothing, for effects without cleanup.
 */
package dev.fenbetra.emotion.ui

import androidx.compose.runtime.DisposableEffectResult

internal class EmotionAppEmptyDispose11 : DisposableEffectResult {
    override fun dispose() {
    }
}
