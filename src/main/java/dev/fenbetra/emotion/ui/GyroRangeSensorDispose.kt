/*
 * Ends gyro range tracking when its effect is disposed, by unregistering the sensor listener and
 * detaching the lifecycle observer.
 */
package dev.fenbetra.emotion.ui

import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class GyroRangeSensorDispose(val sensorManager: SensorManager, val listener: SensorEventListener, val owner: LifecycleOwner, val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
                // Removes the listener from every sensor it was registered for.
                sensorManager.unregisterListener(listener)
                owner.lifecycle.removeObserver(observer)
    }
}
