/*
 * Caches native trackers by mode, GPU flag and hand count on one worker thread. The first thread
 * to call acquire becomes the owner, and calls from other threads or after close throw. Close
 * cleans up on that worker, then shuts it down.
 */
package dev.fenbetra.emotion.tracking

import android.content.Context
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the vision models, which are created, used and closed on a single
 * worker thread.
 */
class VisionRuntime(context: Context) : AutoCloseable {
    private data class Key(val mode: TrackingMode, val gpu: Boolean, val maxHands: Int)
    private val context = context.applicationContext
    val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "emotion-vision") }
    private val models = LinkedHashMap<Key, NativeTracker>()
    private var owner: Thread? = null
    @Volatile private var closed = false
    val residentModels: Int get() = models.values.toSet().size

    /** Must be called by the single vision worker. */
    fun acquire(mode: TrackingMode, preferGpu: Boolean, maxHands: Int): NativeTracker {
        val caller = Thread.currentThread()
        if (owner == null) owner = caller
        check(owner === caller && !closed) { "Vision models belong to their vision worker" }
        // Pose requests always use 2 in the key, so pose requests with the same GPU flag share one
        // tracker.
        val capped = if (mode == TrackingMode.HANDS) maxHands else 2
        val key = Key(mode, preferGpu, capped)
        val tracker = models[key] ?: if (key.gpu) {
            try {
                NativeTracker(context, mode, true, false, maxHands)
            } catch (_: Exception) {
                // After a GPU failure the CPU tracker is also stored under the GPU key, so later
                // GPU requests skip the retry, and residentModels counts such aliases once.
                acquire(mode, false, maxHands)
            }
        } else NativeTracker(context, mode, false, false, maxHands)
        models[key] = tracker
        return tracker
    }

    override fun close() {
        if (closed) return
        closed = true
        try {
            // Waits at most 15 seconds; a timeout or cleanup error propagates, yet the worker
            // still shuts down.
            worker.submit { models.values.toSet().forEach { it.close() }; models.clear() }[15, TimeUnit.SECONDS]
        } finally {
            worker.shutdown()
        }
    }

    companion object {
        @Volatile private var shared: VisionRuntime? = null
        /**
         * Double-checked locking, so the first caller's context wins.
         */
        fun shared(context: Context): VisionRuntime = shared ?: synchronized(this) {
            shared ?: VisionRuntime(context).also { shared = it }
        }
    }
}
