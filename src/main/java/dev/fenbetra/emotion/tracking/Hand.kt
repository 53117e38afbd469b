/*
 * Holds one detected hand: its side, its palm point and its landmarks.
 */
package dev.fenbetra.emotion.tracking

data class Hand(
    val side: HandSide,
    val palm: Point,
    val landmarks: List<Point> = emptyList(),
) {
    /**
     * Null when there are fewer than nine landmarks.
     */
    val indexTip: Point?
        get() = landmarks.getOrNull(INDEX_TIP)

    companion object {
        const val INDEX_TIP: Int = 8
    }
}
