/*
 * Maps an aim direction, fixed relative to the device when the reference orientation was taken,
 * into the current device orientation and returns where it falls on the view plane. Both arrays
 * are 3x3 row-major rotation matrices: the reference one carries the direction into world space,
 * and the current one's transpose brings it back into device space. A perspective divide along the
 * view axis then gives the offset.
 */
package dev.fenbetra.emotion.game

import kotlin.math.sqrt

object AimProjection {
    data class Direction(val x: Float, val y: Float)
    data class Offset(val x: Float, val y: Float, val inFront: Boolean)

    fun project(reference: FloatArray, current: FloatArray, rotationDegrees: Int, target: Direction): Offset {
        require(reference.size == 9 && current.size == 9)
        /**
         * Screen right and up are picked as device axes for the display rotation, so offsets
         * follow what the user sees.
         */
        val right = when (rotationDegrees) { 0 -> Vec3(1f, 0f, 0f); 90 -> Vec3(0f, 1f, 0f); 180 -> Vec3(-1f, 0f, 0f); 270 -> Vec3(0f, -1f, 0f); else -> error("Display rotation must be 0, 90, 180 or 270") }
        /**
         * The else branch can only be 270, because the line above already rejects other angles.
         */
        val up = when (rotationDegrees) { 0 -> Vec3(0f, 1f, 0f); 90 -> Vec3(-1f, 0f, 0f); 180 -> Vec3(0f, -1f, 0f); else -> Vec3(1f, 0f, 0f) }
        val forward = Vec3(0f, 0f, -1f)
        val localDirection = (forward + right * target.x + up * target.y).unit()
        val worldDirection = reference.times(localDirection)
        val currentLocal = current.timesTranspose(worldDirection)
        /**
         * For an unchanged pose with target (1, 0) at rotation 0, the direction is about (0.707,
         * 0, -0.707), distance is 0.707, and the offset is (1, 0), the target itself.
         */
        val distance = currentLocal.dot(forward)
        /**
         * A distance at or below 0.05 means the target is behind or nearly beside the view, so no
         * offset is reported.
         */
        if (distance <= 0.05f) return Offset(0f, 0f, false)
        return Offset(currentLocal.dot(right) / distance, currentLocal.dot(up) / distance, true)
    }

    private data class Vec3(val x: Float, val y: Float, val z: Float) {
        operator fun plus(other: Vec3) = Vec3(x + other.x, y + other.y, z + other.z)
        operator fun times(scale: Float) = Vec3(x * scale, y * scale, z * scale)
        fun dot(other: Vec3) = x * other.x + y * other.y + z * other.z
        fun unit(): Vec3 { val length = sqrt(dot(this)).coerceAtLeast(1e-6f); return this * (1f / length) }
    }
    private fun FloatArray.times(v: Vec3) = Vec3(this[0] * v.x + this[1] * v.y + this[2] * v.z, this[3] * v.x + this[4] * v.y + this[5] * v.z, this[6] * v.x + this[7] * v.y + this[8] * v.z)
    /**
     * Multiplies by the transpose, which inverts a rotation matrix.
     */
    private fun FloatArray.timesTranspose(v: Vec3) = Vec3(this[0] * v.x + this[3] * v.y + this[6] * v.z, this[1] * v.x + this[4] * v.y + this[7] * v.z, this[2] * v.x + this[5] * v.y + this[8] * v.z)
}
