/*
 * Detects body gestures by comparing the live pose against a stored baseline. calibrate must run
 * on a visible body first. Until then, or after reset, matches returns false for every action. The
 * baseline and the live values both come from snapshot, which averages the shoulder and hip
 * landmark pairs.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.abs

class BodyInterpreter {
    var baseline: BodyBaseline? = null
        private set

    fun reset() {
        baseline = null
    }

    fun calibrate(frame: TrackingFrame) {
        baseline = snapshot(frame)
    }

    fun snapshot(frame: TrackingFrame): BodyBaseline? {
        if (!frame.bodyVisible()) return null
        val pose = frame.pose
        val shoulder = average(pose[11], pose[12])
        val hip = average(pose[23], pose[24])
        // The floors keep thresholds from collapsing toward zero; for example, a side-on pose with
        // a 0.02 shoulder span still uses a width of 0.08.
        val width = maxOf(abs(pose[11].x - pose[12].x), .08f)
        val height = maxOf(hip.y - shoulder.y, .12f)
        return BodyBaseline(shoulder, hip, width, height)
    }

    fun matches(action: BodyAction, frame: TrackingFrame): Boolean {
        val base = baseline ?: return false
        val now = snapshot(frame) ?: return false
        return when (action) {
            // A move counts once the shoulder midpoint shifts by more than 40% of the baseline
            // width, which is 0.032 when the width is 0.08.
            BodyAction.LEFT -> now.shoulder.x < base.shoulder.x - base.width * .40f
            BodyAction.RIGHT -> now.shoulder.x > base.shoulder.x + base.width * .40f
            // Camera Y grows downward: squatting lowers both shoulders and hips.
            BodyAction.CROUCH -> now.shoulder.y > base.shoulder.y + base.height * .30f &&
                now.hip.y > base.hip.y + base.height * .18f
            // Landmarks 15 and 16 must both be visible and above the current shoulder line by 18%
            // of the baseline height.
            BodyAction.HANDS_UP -> {
                val leftUp = frame.pose.getOrNull(15)?.let {
                    it.visible(.45f) && it.y < now.shoulder.y - base.height * .18f
                } == true
                leftUp && frame.pose.getOrNull(16)?.let {
                    it.visible(.45f) && it.y < now.shoulder.y - base.height * .18f
                } == true
            }
        }
    }

    private fun average(a: Point, b: Point) = Point((a.x + b.x) / 2f, (a.y + b.y) / 2f)
}
