/*
 * Carries one frame's tracking output and judges whether it is usable by its age and by the
 * visibility of fixed pose indices.
 */
package dev.fenbetra.emotion.tracking

/** One tracking result for a camera frame, with its timing. */
data class TrackingFrame(
    val timestampMs: Long,
    val deliveredAtMs: Long,
    val width: Int,
    val height: Int,
    val hands: List<Hand> = emptyList(),
    val pose: List<Point> = emptyList(),
    val inferenceMs: Float = 0f,
    val preparationMs: Float = 0f,
) {
    /** True while both delivery and capture are recent enough for the frame to be used. */
    fun fresh(nowMs: Long): Boolean {
        // Ages must be 0–350 ms since delivery and 0–480 ms since capture, and a timestamp later
        // than now gives a negative age and fails.
        val delivered = nowMs - deliveredAtMs
        val inferred = nowMs - timestampMs
        return delivered in 0L until 351L && inferred in 0L until 481L
    }

    /**
     * A missing index, as with an empty pose, counts as not visible.
     */
    fun bodyVisible(): Boolean = CORE.all { pose.getOrNull(it)?.visible() == true }

    fun setupBodyVisible(): Boolean = bodyVisible() && listOf(15, 16, 25, 26)
        .all { pose.getOrNull(it)?.visible(0.45f) == true }

    companion object { val CORE = listOf(11, 12, 23, 24) }
}
