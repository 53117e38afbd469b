/*
 * Releases the rear camera preview when its effect is disposed, marking alive false and unbinding
 * only the Preview use case from the provider.
 */
package dev.fenbetra.emotion.ui

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

internal class RearRangePreviewDispose(val alive: AtomicBoolean, val useCase: Ref.ObjectRef<Preview?>, val provider: Ref.ObjectRef<ProcessCameraProvider?>) : DisposableEffectResult {
    override fun dispose() {
                alive.set(false)
                val preview = useCase.element
                val cameraProvider = provider.element
                // If either ref is still null, nothing was bound through them, so nothing is
                // unbound.
                if (preview != null && cameraProvider != null) {
                    cameraProvider.unbind(preview)
                }
    }
}
