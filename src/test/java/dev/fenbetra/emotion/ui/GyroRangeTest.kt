/*
 * Plays Gyro Range with a Robolectric rotation-vector sensor that reports the phone held still. It
 * checks the waiting message shown before the first reading and that two taps give one hit and one
 * miss. It then checks that the finished round appears on home under the Gyro Range best.
 */
package dev.fenbetra.emotion.ui

import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GyroRangeTest {
    @Test
    fun rotationSensorAimsShotsAndTheRoundIsRecordedAsGyroRange() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Registering the sensor on the shadow SensorManager lets the screen find a
        // rotation-vector sensor.
        sensors.addSensor(sensor)
        // The phone held still: a rotation vector of zero is the identity orientation.
        val still = SensorEventBuilder.newBuilder(sensor, FloatArray(4)).build()
        val screen = Screen()
        screen.click("Gyro Range")
        // The screen waits until the first reading arrives.
        assertTrue("Waiting for the rotation sensor…" in screen.texts())
        sensors.sendSensorEventToListeners(still)
        // Settling lets the screen act on the reading.
        screen.settle()
        assertTrue("Waiting for the rotation sensor…" !in screen.texts())

        screen.click("Start")
        // A fresh reading after Start gives the first aim.
        sensors.sendSensorEventToListeners(still)
        // The first target sits where the phone pointed at the start; the next one is off to a side.
        screen.tap()
        // The phone stays still between taps, so the second tap still points at the starting
        // direction and misses the side target.
        repeat(3) { sensors.sendSensorEventToListeners(still); screen.settle() }
        screen.tap()
        assertTrue(screen.texts().any { it.startsWith("1 hits · 1 misses ·") })
        // Each step sends another still reading while up to 50 s of frames pass.
        screen.advanceUntil("the range result", 50) { sensors.sendSensorEventToListeners(still); "Play again" in screen.texts() }
        screen.click("Back to games")
        // Home lists the range best as hits, not points.
        screen.waitFor("the recorded range round") { "Gyro Range: 1 hits" in screen.texts() }
    }
}
