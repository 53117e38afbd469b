/*
 * Turns each rotation-vector event into a rotation matrix, pairs it with display rotation in
 * degrees and a timestamp, passes them to GyroRangeEngine.orientation, then calls refresh.
 */
package dev.fenbetra.emotion.ui

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

import dev.fenbetra.emotion.game.GyroRangeEngine

/** Feeds the rotation vector sensor into the gyro range engine. */
internal class GyroSensorListener(private val activity: Activity, private val engine: GyroRangeEngine, private val refresh: () -> Unit) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Length 9 makes getRotationMatrixFromVector write a 3x3 matrix.
        val matrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        val rotation = activity.windowManager.defaultDisplay.rotation
        // Surface rotation values 0..3 times 90 give 0, 90, 180 or 270 degrees; elapsedRealtime is
        // monotonic, unaffected by clock changes.
        engine.orientation(matrix, rotation * 90, SystemClock.elapsedRealtime())
        refresh()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
