/*
 * Holds one immutable camera status snapshot; the defaults describe a camera not yet ready, with a
 * preparing message and zeroed timings.
 */
package dev.fenbetra.emotion.camera

data class CameraStatus(
    val ready: Boolean = false,
    val message: String = "Preparing camera…",
    val error: Boolean = false,
    val backend: String = "",
    val inferenceMs: Float = 0f,
    val preparationMs: Float = 0f,
    val trackingHz: Float = 0f,
    val frameAgeMs: Long = 0L,
    val resolution: String = "",
)
