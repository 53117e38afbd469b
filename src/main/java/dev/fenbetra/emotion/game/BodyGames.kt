/*
 * Classifies a screen point as HEAD, TORSO, ARM or LEG of the tracked pose, or returns null when
 * no body is visible or no region is hit. Hit tolerances scale with the clamped shoulder width
 * times the aspect ratio. The checks run in a fixed order, so the first match wins.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.abs

fun bodySaveZone(point: Point, frame: TrackingFrame, aspect: Float): String? {
    if (!frame.bodyVisible()) return null
    val p = frame.pose
    // Clamping to 0.10–0.45 keeps hit radii usable when the body is very far or very near; for
    // example, a span of 0.05 is treated as 0.10.
    val shoulderWidth = abs(p[11].x - p[12].x).coerceIn(.10f, .45f)
    val scale = shoulderWidth * aspect

    fun segment(a: Point?, b: Point?, tolerance: Float): Boolean =
        a != null && b != null &&
        a.visible(.40f) && b.visible(.40f) &&
        segmentDistance(point, a, b, aspect) <= tolerance * scale + .035f

    // Ray casting test against the shoulder/hip quadrilateral.
    fun insideTorso(): Boolean {
        val torso = listOf(p[11], p[12], p[24], p[23])
        var inside = false
        for (i in torso.indices) {
            val a = torso[i]
            // The index (i + 3) % 4 pairs each corner with the previous one, which closes the
            // quadrilateral; corner 0 pairs with corner 3.
            val b = torso[(i + 3) % 4]
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
            ) {
                inside = !inside
            }
        }
        return inside
    }

    when {
        // The head is tested as a degenerate segment with both ends at landmark 0, against a
        // radius of 0.30 times scale.
        p.getOrNull(0)?.let {
            it.visible(.40f) && segmentDistance(point, it, it, aspect) < .30f * scale + .035f
        } == true -> return "HEAD"
        insideTorso() -> return "TORSO"
        segment(p.getOrNull(11), p.getOrNull(13), .16f) -> return "ARM"
        segment(p.getOrNull(13), p.getOrNull(15), .16f) -> return "ARM"
        segment(p.getOrNull(12), p.getOrNull(14), .16f) -> return "ARM"
        segment(p.getOrNull(14), p.getOrNull(16), .16f) -> return "ARM"
        segment(p.getOrNull(23), p.getOrNull(25), .20f) -> return "LEG"
        segment(p.getOrNull(25), p.getOrNull(27), .20f) -> return "LEG"
        segment(p.getOrNull(24), p.getOrNull(26), .20f) -> return "LEG"
        segment(p.getOrNull(26), p.getOrNull(28), .20f) -> return "LEG"
    }
    return null
}
