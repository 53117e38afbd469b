/*
 * Defines a tracking confidence threshold of 0.40, visible only inside this file.
 */
package dev.fenbetra.emotion.game

private const val TRACKING_CONFIDENCE = 0.40f
