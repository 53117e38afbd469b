/*
 * Stand-in for MediaPipe's hand landmarker (com.google.mediapipe:tasks-vision is served by no
 * registry). The real task runs a bundled ML model on the device; this one has no model, so every
 * frame yields no hands. It keeps the video-mode rule that timestamps must rise and refuses use
 * after close, so the app's tracking code runs as it would.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarker private constructor(val options: HandLandmarkerOptions) : AutoCloseable {
    private var lastTimestamp = Long.MIN_VALUE
    private var closed = false

    fun detectForVideo(image: MPImage, timestampMs: Long): HandLandmarkerResult {
        check(!closed) { "HandLandmarker is closed" }
        require(options.runningMode == RunningMode.VIDEO) { "Not in video mode" }
        require(timestampMs > lastTimestamp) { "Timestamps must be monotonically increasing" }
        lastTimestamp = timestampMs
        return HandLandmarkerResult(emptyList(), emptyList(), timestampMs)
    }

    override fun close() {
        closed = true
    }

    class HandLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val numHands: Int,
        val minHandDetectionConfidence: Float,
        val minHandPresenceConfidence: Float,
        val minTrackingConfidence: Float,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numHands = 1
            private var minHandDetectionConfidence = 0.5f
            private var minHandPresenceConfidence = 0.5f
            private var minTrackingConfidence = 0.5f
            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumHands(value: Int) = apply { numHands = value }
            fun setMinHandDetectionConfidence(value: Float) = apply { minHandDetectionConfidence = value }
            fun setMinHandPresenceConfidence(value: Float) = apply { minHandPresenceConfidence = value }
            fun setMinTrackingConfidence(value: Float) = apply { minTrackingConfidence = value }
            fun build() = HandLandmarkerOptions(
                baseOptions, runningMode, numHands,
                minHandDetectionConfidence, minHandPresenceConfidence, minTrackingConfidence,
            )
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        /**
         * Context and base options are not used here and no model file is read, unlike MediaPipe,
         * whose createFromOptions loads the model from the asset path and fails if it cannot.
         */
        @JvmStatic fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}

class HandLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val handedness: List<List<Category>>,
    private val timestampMs: Long,
) {
    fun landmarks() = landmarks
    fun handedness() = handedness
    fun timestampMs() = timestampMs
}
