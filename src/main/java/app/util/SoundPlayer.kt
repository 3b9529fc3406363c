package app.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import java.io.Closeable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays selected sound and automatically stops after 5 seconds.
 *
 * @param context - source of application context
 * @param uri - sound URI.
 * If null then sound is not played
 */
class SoundPlayer(private val context: Context, private var uri: Uri?) : Closeable {

    private val player = MediaPlayer()

    /** Is coroutine used to automatically stop playing sounds after 5 seconds */
    private var job: Job? = null

    init {
        player.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())

        player.isLooping = false

        // automatically reset() MediaPlayer
        player.setOnCompletionListener {
            // Resetting here lets the next play() call setDataSource again without an illegal
            // state error.
            it.reset()
            // cancel job if sound has played completely by itself
            job?.cancel()
        }
    }


    /**
     * Prepares this [player] to be bound to a sound. Sets sound source to [uri].
     *
     * At the end calls `player.prepare()` so playing of the sound can start
     */
    private fun prepareSource() {
        uri?.also {
            try {
                // setDataSource is only valid on a reset player, which stopSound and the
                // completion listener ensure.
                player.setDataSource(context, it)
                player.prepare()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // After release the player cannot be reused; clearing uri makes later play() calls
                // do nothing.
                player.release()
                uri = null
            }
        }
    }


    /**
     * Stops sound after specified period of time.
     *
     * Works asynchronously unlike `Thread.sleep()`
     */
    private fun scheduleSoundStop(ms: Long) {
        job?.cancel()
        // Runs off the main thread, so stopSound and play are synchronized; a stop that waited on
        // a replay is cancelled by it and skipped.
        job = GlobalScope.launch {
            delay(ms)
            synchronized(this@SoundPlayer) { if (isActive) stopSound() }
        }
    }

    /**
     * Let's user to use SoundPlayer in `use { }` context to ensure that it will be released
     * whatever happens
     */
    override fun close() {
        // Stopping first also cancels the pending stop job before the player is released.
        stopSound()
        player.release()
    }

    /** Plays sound and automatically stops it in 5 seconds */
    @Synchronized
    fun play() {
        if (uri != null) {
            // stop only when is playing
            if (player.isPlaying) {
                stopSound()
            }
            try {
                prepareSource()
                // If preparation failed, start throws on the released player and is logged below.
                player.start()
                // Replaces any earlier stop job so a replay gets its full 5000 ms.
                scheduleSoundStop(5000)
            } catch (ex: Exception) {
                Log.e("Sound", "Cannot play sound", ex)
            }
        }
    }


    @Synchronized
    fun stopSound() {
        try {
            job?.cancel()
            // stop throws on a player that was never started or was already reset; the catch
            // absorbs it.
            player.stop()
            player.reset()
        } catch (ex: Exception) {
            Log.e("Sound", "Cannot stop sound", ex)
        }
    }
}
