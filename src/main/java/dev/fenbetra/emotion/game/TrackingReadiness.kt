/*
 * Gates tracking input by quality: a point counts only with confidence of at least 0.4 and finite
 * coordinates, and the hand checks build on that with the 21-landmark count, unit-square bounds
 * for the index tip and palm anchors.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Hand
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

object TrackingReadiness {
  fun usablePoint(point: Point?): Boolean {
    return point != null &&
      point.confidence >= .4f &&
      point.x.isFinite() && point.y.isFinite()
  }

  fun usableIndex(hand: Hand): Boolean {
    val tip = hand.indexTip
    return hand.landmarks.size == 21 &&
      usablePoint(tip) &&
      checkNotNull(tip).x in 0f..1f &&
      tip.y in 0f..1f
  }

  /**
   * Needs landmarks 4 and 0 usable plus at least two of 5, 9, 13 and 17; usableIndex runs first so
   * the 21-landmark count holds before indexing.
   */
  fun pinchHand(hand: Hand): Boolean {
    if (!usableIndex(hand) || !usablePoint(hand.landmarks[4]) ||
      !usablePoint(hand.landmarks[0])
    ) return false
    val palmAnchors = listOf(5, 9, 13, 17).count { usablePoint(hand.landmarks[it]) }
    return palmAnchors >= 2
  }

  fun fingerLandmarks(frame: TrackingFrame): Boolean {
    return frame.hands.any { hand ->
      hand.landmarks.size == 21 &&
        hand.landmarks.all { point ->
          point.confidence >= .4f && point.x.isFinite() && point.y.isFinite()
        } &&
        hand.indexTip?.let { tip ->
          tip.confidence >= .4f && tip.x.isFinite() && tip.y.isFinite() &&
            tip.x in 0f..1f && tip.y in 0f..1f
        } == true
    }
  }
}
