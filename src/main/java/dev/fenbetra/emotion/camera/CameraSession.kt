/*
 * Binds the front camera's RGBA image analysis to a lifecycle and runs each image through
 * FrameConverter and a NativeTracker on the vision worker. Every result goes to onFrame, and
 * onStatus hears whether the camera is ready, missing or failing, with the latest timings. close
 * stops the analysis and unbinds it; frames already queued are dropped.
 */
package dev.fenbetra.emotion.camera

import android.content.Context
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import dev.fenbetra.emotion.tracking.TrackingFrame
import dev.fenbetra.emotion.tracking.TrackingMode
import dev.fenbetra.emotion.tracking.VisionRuntime

class CameraSession(
    context: Context,
    owner: LifecycleOwner,
    private val mode: TrackingMode,
    private val preferGpu: Boolean,
    private val maxHands: Int,
    private val onStatus: (CameraStatus) -> Unit,
    private val onFrame: (TrackingFrame) -> Unit,
) : AutoCloseable {
    private val runtime = VisionRuntime.shared(context)
    private val converter = FrameConverter()
    private val analysis = ImageAnalysis.Builder()
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    private var provider: ProcessCameraProvider? = null
    private var lastFrameAtMs = 0L
    @Volatile private var closed = false

    init {
        analysis.setAnalyzer(runtime.worker, ::analyze)
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            if (closed) return@addListener
            try {
                val cameraProvider = future.get()
                if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    onStatus(CameraStatus(message = "No front camera found", error = true))
                } else {
                    cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
                    provider = cameraProvider
                    onStatus(CameraStatus(message = "Starting tracking…"))
                }
            } catch (error: Exception) {
                onStatus(CameraStatus(message = "Camera unavailable: ${error.message}", error = true))
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun analyze(image: ImageProxy) {
        image.use {
            if (closed) return
            val capturedAtMs = SystemClock.elapsedRealtime()
            val started = SystemClock.elapsedRealtimeNanos()
            val tracker = runtime.acquire(mode, preferGpu, maxHands)
            val converted = converter.convert(image)
            val preparationMs = (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000f
            // The front camera shows a mirror image, so x is flipped to match what the player sees.
            val frame = tracker.detect(converted, capturedAtMs, preparationMs, mirror = true)
            val hz = if (lastFrameAtMs == 0L) 0f else 1_000f / (capturedAtMs - lastFrameAtMs).coerceAtLeast(1L)
            lastFrameAtMs = capturedAtMs
            if (closed) return
            onFrame(frame)
            onStatus(CameraStatus(true, "Tracking", false, tracker.backend, frame.inferenceMs, preparationMs, hz,
                frame.deliveredAtMs - frame.timestampMs, "${frame.width}×${frame.height}"))
        }
    }

    override fun close() {
        closed = true
        analysis.clearAnalyzer()
        provider?.unbind(analysis)
        runtime.worker.execute { converter.close() }
    }
}
