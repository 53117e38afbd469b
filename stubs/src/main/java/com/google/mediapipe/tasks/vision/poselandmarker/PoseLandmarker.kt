/*
 * Stand-in for MediaPipe's pose landmarker (com.google.mediapipe:tasks-vision is served by no
 * registry). The real task runs a bundled ML model on the device; this one has no model, so every
 * frame yields no pose. It keeps the video-mode rule that timestamps must rise and refuses use
 * after close, so the app's tracking code runs as it would.
 */
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarker private constructor(val options: PoseLandmarkerOptions) : AutoCloseable {
    private var lastTimestamp = Long.MIN_VALUE
    private var closed = false

    fun detectForVideo(image: MPImage, timestampMs: Long): PoseLandmarkerResult {
        check(!closed) { "PoseLandmarker is closed" }
        require(options.runningMode == RunningMode.VIDEO) { "Not in video mode" }
        require(timestampMs > lastTimestamp) { "Timestamps must be monotonically increasing" }
        lastTimestamp = timestampMs
        return PoseLandmarkerResult(emptyList(), timestampMs)
    }

    override fun close() {
        closed = true
    }

    class PoseLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val numPoses: Int,
        val minPoseDetectionConfidence: Float,
        val minPosePresenceConfidence: Float,
        val minTrackingConfidence: Float,
        val outputSegmentationMasks: Boolean,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numPoses = 1
            private var minPoseDetectionConfidence = 0.5f
            private var minPosePresenceConfidence = 0.5f
            private var minTrackingConfidence = 0.5f
            private var outputSegmentationMasks = false
            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumPoses(value: Int) = apply { numPoses = value }
            fun setMinPoseDetectionConfidence(value: Float) = apply { minPoseDetectionConfidence = value }
            fun setMinPosePresenceConfidence(value: Float) = apply { minPosePresenceConfidence = value }
            fun setMinTrackingConfidence(value: Float) = apply { minTrackingConfidence = value }
            fun setOutputSegmentationMasks(value: Boolean) = apply { outputSegmentationMasks = value }
            fun build() = PoseLandmarkerOptions(
                baseOptions, runningMode, numPoses, minPoseDetectionConfidence,
                minPosePresenceConfidence, minTrackingConfidence, outputSegmentationMasks,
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
        @JvmStatic fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)
    }
}

class PoseLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val timestampMs: Long,
) {
    fun landmarks() = landmarks
    fun timestampMs() = timestampMs
}
