/*
 * Turns a hand's 21 landmarks into a gesture, a confidence and a pinch state. Distances are
 * divided by palm size, so the thresholds do not depend on image scale. Each of four fingers gets
 * a score from joint straightness and wrist projection, and the count of scores above the
 * threshold picks the gesture. The pinch state is kept per hand side between calls, so each result
 * depends on the previous call for that side. Calling reset clears that state.
 */
package dev.fenbetra.emotion.tracking

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Interpreta a geometria dos 21 pontos da mão: conta os dedos estendidos para
 * classificar o gesto e detecta a pinça com histerese para não oscilar.
 */
class HandGestureInterpreter(
    private val pinchCloseThreshold: Float = DEFAULT_PINCH_CLOSE,
    private val pinchReleaseThreshold: Float = DEFAULT_PINCH_RELEASE,
) {
    /**
     * Last pinch decision for each side. A side with no entry counts as not pinching.
     */
    private val pinching = mutableMapOf<HandSide, Boolean>()

    init {
        require(pinchCloseThreshold > 0f)
        // Release must be above close so there is a band where the state holds.
        require(pinchReleaseThreshold > pinchCloseThreshold)
    }

    fun interpret(hand: Hand): HandGestureSample {
        val landmarks = hand.landmarks
        // Clears that side's pinch state and returns UNKNOWN with zero confidence and an infinite
        // pinch distance.
        if (landmarks.size < LANDMARK_COUNT) {
            pinching.remove(hand.side)
            return HandGestureSample(
                gesture = HandGesture.UNKNOWN,
                confidence = 0f,
                indexTip = hand.indexTip,
                pinch = PinchState(false, Float.POSITIVE_INFINITY, 0f),
                extendedFingerCount = 0,
            )
        }

        val palmSize = landmarks.palmSizePx()

        // With a 30 px thumb-to-index gap and a 100 px palm, the value is 0.3. That starts a pinch
        // at or below 0.35, and the pinch holds until the value passes 0.5.
        val rawPinchDistance = landmarks[THUMB_TIP].distance(landmarks[INDEX_TIP]) / palmSize
        val wasPinching = pinching[hand.side] == true
        val isPinching = if (wasPinching) {
            rawPinchDistance <= pinchReleaseThreshold
        } else {
            rawPinchDistance <= pinchCloseThreshold
        }
        pinching[hand.side] = isPinching

        // While pinching, a distance of 0.2 gives (0.5-0.2)/0.5 = 0.6. When not pinching, 0.6
        // gives 0.25/max(0.65, 0.15) ≈ 0.38.
        val pinchConfidence = if (isPinching) {
            ((pinchReleaseThreshold - rawPinchDistance) / pinchReleaseThreshold).coerceIn(0f, 1f)
        } else {
            ((rawPinchDistance - pinchCloseThreshold) / max(1f - pinchCloseThreshold, pinchReleaseThreshold - pinchCloseThreshold)).coerceIn(0f, 1f)
        }

        val fingerScores = FINGERS.map { fingerIndices ->
            extensionScore(
                points = landmarks,
                mcpIndex = fingerIndices[0],
                pipIndex = fingerIndices[1],
                dipIndex = fingerIndices[2],
                tipIndex = fingerIndices[3],
                palmSize = palmSize,
            )
        }

        // The thumb is not scored, so the count runs from 0 to 4.
        val extendedFingers = fingerScores.map { it >= EXTENDED_THRESHOLD }
        val extendedCount = extendedFingers.count { it }
        val gesture = when (extendedCount) {
            0 -> HandGesture.FIST
            1 -> HandGesture.ONE_FINGER
            2 -> HandGesture.TWO_FINGERS
            3 -> HandGesture.THREE_FINGERS
            4 -> HandGesture.OPEN_PALM
            else -> HandGesture.UNKNOWN
        }

        // Each finger's distance from the threshold is divided by 0.45 if extended and by 0.55 if
        // not, then the results are averaged. A score of 0.8 gives 0.25/0.45 ≈ 0.56.
        val classConfidence = fingerScores
            .zip(extendedFingers)
            .map { (score, extended) ->
                val margin = abs(score - EXTENDED_THRESHOLD)
                (margin / if (extended) 0.45f else 0.55f.coerceAtLeast(0.001f))
                    .coerceIn(0f, 1f)
            }
            .average()
            .toFloat()

        // A confiança combina o pior ponto (incluindo o palmo) com a margem da classificação.
        val quality = min(hand.palm.confidence, landmarks.take(LANDMARK_COUNT).minOf { it.confidence })
        val gestureConfidence = (quality * classConfidence).coerceIn(0f, 1f)

        return HandGestureSample(
            gesture = gesture,
            confidence = gestureConfidence,
            indexTip = landmarks[INDEX_TIP],
            pinch = PinchState(isPinching, rawPinchDistance, pinchConfidence),
            extendedFingerCount = extendedCount,
        )
    }

    /**
     * Clears one side when given, otherwise all sides.
     */
    fun reset(side: HandSide? = null) {
        if (side == null) pinching.clear() else pinching.remove(side)
    }

    /**
     * The weights sum to 1. Full wrist projection needs the tip to be farther from the wrist than
     * the PIP joint by 0.45 palm sizes.
     */
    private fun extensionScore(
        points: List<Point>,
        mcpIndex: Int,
        pipIndex: Int,
        dipIndex: Int,
        tipIndex: Int,
        palmSize: Float,
    ): Float {
        val mcp = points[mcpIndex]
        val pip = points[pipIndex]
        val dip = points[dipIndex]
        val tip = points[tipIndex]
        val wrist = points[0]

        val proximalStraightness = straightness(mcp, pip, dip)
        val distalStraightness = straightness(pip, dip, tip)
        val wristProjection = ((tip.distance(wrist) - pip.distance(wrist)) / palmSize / 0.45f)
            .coerceIn(0f, 1f)
        return (0.45f * proximalStraightness + 0.35f * distalStraightness + 0.20f * wristProjection)
            .coerceIn(0f, 1f)
    }

    /**
     * Scores the angle at b: 180° gives 1, 90° or less gives 0, and 135° gives 0.5. A segment that
     * is almost zero length scores 0.
     */
    private fun straightness(a: Point, b: Point, c: Point): Float {
        val abx = a.x - b.x
        val aby = a.y - b.y
        val cbx = c.x - b.x
        val cby = c.y - b.y
        val abLength = sqrt(abx * abx + aby * aby)
        val cbLength = sqrt(cbx * cbx + cby * cby)
        if (abLength < 0.0001f || cbLength < 0.0001f) return 0f
        val cosine = ((abx * cbx + aby * cby) / (abLength * cbLength)).coerceIn(-1f, 1f)
        val angle = acos(cosine)
        return ((angle - PI.toFloat() / 2f) / (PI.toFloat() / 2f)).coerceIn(0f, 1f)
    }

    /**
     * Averages palm width (points 5 to 17) and palm length (wrist to point 9), with a floor that
     * keeps later divisions finite.
     */
    private fun List<Point>.palmSizePx(): Float {
        val palmWidth = this[5].distance(this[17])
        val palmLength = this[0].distance(this[9])
        return ((palmWidth + palmLength) / 2f).coerceAtLeast(0.001f)
    }

    companion object {
        /**
         * These values are in palm-size units.
         */
        const val DEFAULT_PINCH_CLOSE = 0.35f
        const val DEFAULT_PINCH_RELEASE = 0.50f

        private const val LANDMARK_COUNT = 21
        private const val THUMB_TIP = 4
        private const val INDEX_TIP = 8
        private const val EXTENDED_THRESHOLD = 0.55f

        /**
         * Each array holds MCP, PIP, DIP and tip indices, in that order.
         */
        private val FINGERS = listOf(
            intArrayOf(5, 6, 7, 8),   // indicador
            intArrayOf(9, 10, 11, 12), // médio
            intArrayOf(13, 14, 15, 16), // anelar
            intArrayOf(17, 18, 19, 20), // mínimo
        )
    }
}
