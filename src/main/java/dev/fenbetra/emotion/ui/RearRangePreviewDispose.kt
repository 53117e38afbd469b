/*
 * Releases the rear camera preview when its effect is disposed, marking alive false and unbinding
 * only the Preview use case from the provider.
 */
package dev.fenbetra.emotion.ui

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class RearRangePreviewDispose(val alive: AtomicBoolean, val useCase: AtomicReference<Preview?>, val provider: AtomicReference<ProcessCameraProvider?>) : DisposableEffectResult {
    override fun dispose() {
                alive.set(false)
                val preview = useCase.get()
                val cameraProvider = provider.get()
                // If either ref is still null, nothing was bound through them, so nothing is
                // unbound.
                if (preview != null && cameraProvider != null) {
                    cameraProvider.unbind(preview)
                }
    }
}
