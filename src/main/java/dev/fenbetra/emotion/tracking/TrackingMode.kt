/*
 * Selects which model a tracker runs: hand or pose.
 */
package dev.fenbetra.emotion.tracking

enum class TrackingMode { HANDS, POSE }
