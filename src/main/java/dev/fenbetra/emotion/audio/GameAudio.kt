/*
 * Plays short game sounds through a SoundPool limited to three streams. Every sound is loaded at
 * construction, and the load listener records the ids that loaded successfully. play skips a sound
 * that is not yet loaded or when enabled is false, pause auto-pauses active streams, and close
 * releases the pool.
 */
package dev.fenbetra.emotion.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import dev.fenbetra.emotion.R
import dev.fenbetra.emotion.game.GameSound

class GameAudio(context: Context) : AutoCloseable {
    var enabled = true
    private val ready = mutableSetOf<Int>()

    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        ).build()

    /**
     * Property initializers run in order, so this listener is registered before the load calls in
     * sounds and no completion is missed.
     */
    init {
        pool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) synchronized(ready) { ready += id }
        }
    }

    private val sounds = mapOf(
        GameSound.READY to pool.load(context, R.raw.ready, 1),
        GameSound.GO to pool.load(context, R.raw.go, 1),
        GameSound.HIT to pool.load(context, R.raw.hit, 1),
        GameSound.MISS to pool.load(context, R.raw.miss, 1),
        GameSound.FINISH to pool.load(context, R.raw.finish, 1),
    )

    fun play(sound: GameSound) {
        val id = sounds[sound] ?: return
        if (enabled && synchronized(ready) { id in ready }) {
            // Plays at 0.65 volume on both channels with priority 1, no looping and normal rate.
            pool.play(id, 0.65f, 0.65f, 1, 0, 1f)
        }
    }

    fun pause() = pool.autoPause()

    override fun close() = pool.release()
}
