/*
 * Runs a MediaPipe hand or pose landmarker in video mode and turns each image into a TrackingFrame
 * of normalized points, with x optionally mirrored. The mode chosen at construction decides which
 * model is loaded and which branch detect takes. lastTaskTimestamp is shared across detect calls
 * so the task always sees rising timestamps. After close, the landmarkers are null and a later
 * detect fails its checkNotNull.
 */
package dev.fenbetra.emotion.tracking

import android.content.Context
import android.os.SystemClock
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker

class NativeTracker(
    context: Context,
    private val mode: TrackingMode,
    useGpu: Boolean,
    private val mirrored: Boolean,
    maxHands: Int = 2,
) : AutoCloseable {
    /**
     * Only a label for the requested delegate; it is not read back from the loaded task.
     */
    val backend = if (useGpu) "GPU" else "CPU"
    private var hand: HandLandmarker? = null
    private var pose: PoseLandmarker? = null
    /**
     * Starts at -1, so a first timestamp of 0 or more passes through unchanged.
     */
    private var lastTaskTimestamp = -1L

    init {
        // Any other count, such as 0 or 3, makes construction throw IllegalArgumentException.
        require(maxHands in 1..2)
        val base = BaseOptions.builder()
            .setDelegate(if (useGpu) Delegate.GPU else Delegate.CPU)
            .setModelAssetPath(
                if (mode == TrackingMode.HANDS) "hand_landmarker.task" else "pose_landmarker_full.task",
            )
            .build()
        if (mode == TrackingMode.HANDS) {
            hand = HandLandmarker.createFromOptions(context, HandLandmarker.HandLandmarkerOptions.builder().setBaseOptions(base).setRunningMode(RunningMode.VIDEO).setNumHands(maxHands).setMinHandDetectionConfidence(0.4f).setMinHandPresenceConfidence(0.4f).setMinTrackingConfidence(0.4f).build())
        } else {
            pose = PoseLandmarker.createFromOptions(context, PoseLandmarker.PoseLandmarkerOptions.builder().setBaseOptions(base).setRunningMode(RunningMode.VIDEO).setNumPoses(1).setMinPoseDetectionConfidence(0.5f).setMinPosePresenceConfidence(0.5f).setMinTrackingConfidence(0.5f).setOutputSegmentationMasks(false).build())
        }
    }

    /**
     * The returned frame keeps the caller's timestampMs, not the adjusted one handed to the task.
     */
    fun detect(image: MPImage, timestampMs: Long, preparationMs: Float, mirror: Boolean = mirrored): TrackingFrame {
        val started = SystemClock.elapsedRealtimeNanos()
        // Video mode needs strictly increasing timestamps.
        val safeTimestamp = maxOf(timestampMs, lastTaskTimestamp + 1)
        // For example, after a call sent 100, a new call with 100 sends 101, and a later call with
        // 90 sends 102.
        lastTaskTimestamp = safeTimestamp
        val hands: List<Hand>
        val points: List<Point>
        if (mode == TrackingMode.HANDS) {
            val result = checkNotNull(hand).detectForVideo(image, safeTimestamp)
            // Landmark lists are paired with handedness by index, and a detection is dropped if
            // its handedness is missing, is neither Left nor Right, scores under 0.4, or has fewer
            // than 21 landmarks.
            val observations = result.landmarks().mapIndexedNotNull { index, landmarks ->
                val category = result.handedness().getOrNull(index)?.maxByOrNull { it.score() }
                val side = when (category?.categoryName()) {
                    "Left" -> HandSide.LEFT
                    "Right" -> HandSide.RIGHT
                    else -> null
                }
                if (category == null || side == null || category.score() < 0.4f || landmarks.size < 21) {
                    null
                } else {
                    // Every landmark takes the handedness score as its confidence.
                    val pts = landmarks.map { landmark ->
                        Point(mapX(landmark.x(), mirror), landmark.y(), category.score(), landmark.z())
                    }
                    // Palm centre from the wrist and the finger base landmarks.
                    val anchor = listOf(0, 5, 9, 13, 17).map { pts[it] }
                    // The palm is the mean of the five anchors in x, y and z. The 21-landmark
                    // check keeps index 17 in range.
                    Hand(
                        side = side,
                        palm = Point(anchor.sumOf { it.x.toDouble() }.toFloat() / anchor.size, anchor.sumOf { it.y.toDouble() }.toFloat() / anchor.size, category.score(), anchor.sumOf { it.z.toDouble() }.toFloat() / anchor.size),
                        landmarks = pts,
                    )
                }
            }
            // Two detections on the same side keep only the one with the higher palm confidence,
            // so there is at most one LEFT and one RIGHT hand.
            hands = observations.groupBy { it.side }.values.map { candidates -> candidates.maxBy { it.palm.confidence } }
            points = emptyList()
        } else {
            val result = checkNotNull(pose).detectForVideo(image, safeTimestamp)
            hands = emptyList()
            // Only the first pose is used. A missing visibility or presence counts as 1, so
            // visibility 0.8 with presence 0.6 gives 0.6.
            points = result.landmarks().firstOrNull()?.map { landmark ->
                val confidence = minOf(landmark.visibility().orElse(1f), landmark.presence().orElse(1f))
                Point(mapX(landmark.x(), mirror), landmark.y(), confidence, landmark.z())
            }.orEmpty()
        }
        val finished = SystemClock.elapsedRealtime()
        // The duration converts nanoseconds to milliseconds, for example 12_500_000 ns becomes
        // 12.5.
        return TrackingFrame(timestampMs, finished, image.width, image.height, hands, points, (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000f, preparationMs)
    }

    /**
     * This flips the normalized x around 0.5, so 0.2 becomes 0.8.
     */
    private fun mapX(x: Float, mirror: Boolean) = if (mirror) 1f - x else x

    /**
     * A second call does nothing, because both fields are already null.
     */
    override fun close() {
        hand?.close()
        pose?.close()
        hand = null
        pose = null
    }
}
