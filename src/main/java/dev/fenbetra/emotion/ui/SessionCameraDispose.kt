/*
 * Tears down a session's camera pipeline: clears live, closes and drops the camera session, stops
 * the stage and forgets the latest MotionField.
 */
package dev.fenbetra.emotion.ui

import androidx.compose.runtime.DisposableEffectResult

import dev.fenbetra.emotion.camera.CameraSession
import dev.fenbetra.emotion.render.MotionView

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class SessionCameraDispose(val live: AtomicBoolean, val session: AtomicReference<CameraSession?>, val stageRef: AtomicReference<MotionView?>, val latest: AtomicReference<MotionField?>) : DisposableEffectResult {
    override fun dispose() {
                live.set(false)
                // getAndSet(null) takes the session out before closing, so a second dispose finds
                // null and closes nothing.
                session.getAndSet(null)?.close()
                stageRef.get()?.stop()
                latest.set(null)
    }
}
