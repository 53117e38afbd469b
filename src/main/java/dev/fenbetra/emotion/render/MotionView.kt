/*
 * The game stage: a View that ticks its GameEngine with the latest tracking frame once per display
 * frame and draws the round on top of the tracked points. Games with a mechanic are drawn by
 * ArcadeRenderer; the goalkeeper's ball and target are drawn here. The loop runs while the view is
 * attached, and stop ends it early.
 */
package dev.fenbetra.emotion.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import dev.fenbetra.emotion.game.GameEngine
import dev.fenbetra.emotion.game.Phase
import dev.fenbetra.emotion.tracking.FrameViewport
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

class MotionView(
    context: Context,
    private val engine: GameEngine,
    private val frames: () -> TrackingFrame?,
    private val onTick: () -> Unit,
) : View(context) {
    private val renderer = ArcadeRenderer()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var running = false
    private val loop = object : Runnable {
        override fun run() {
            if (!running) return
            val frame = frames()
            engine.tick(SystemClock.elapsedRealtime(), frame, frame?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (16f / 9f))
            onTick()
            invalidate()
            postOnAnimation(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        postOnAnimation(loop)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    fun stop() {
        running = false
        removeCallbacks(loop)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(12, 22, 34))
        val frame = frames()
        val v = FrameViewport.fit(frame?.width ?: width, frame?.height ?: height, width.toFloat(), height.toFloat())
        paint.color = Color.rgb(126, 175, 247)
        frame?.pose?.filter { it.visible(0.4f) }?.forEach { dot(canvas, v, it, 0.010f) }
        frame?.hands?.forEach { hand -> hand.landmarks.forEach { dot(canvas, v, it, 0.008f) } }
        paint.color = Color.WHITE
        engine.hands.values.forEach { dot(canvas, v, it, 0.025f) }
        val mechanic = engine.mechanic
        if (mechanic != null) {
            if (engine.phase == Phase.PLAYING) renderer.draw(canvas, v, mechanic, frame)
            return
        }
        engine.ball?.let {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = v.height * 0.008f; paint.color = Color.rgb(255, 199, 122)
            dot(canvas, v, engine.target, 0.07f)
            paint.style = Paint.Style.FILL; paint.color = Color.WHITE
            dot(canvas, v, it, 0.03f + engine.shotProgress * 0.03f)
        }
    }

    private fun dot(canvas: Canvas, v: FrameViewport, point: Point, radius: Float) {
        val m = v.map(point)
        canvas.drawCircle(m.x, m.y, v.height * radius, paint)
    }
}
