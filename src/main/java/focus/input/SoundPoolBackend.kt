/*
 * Plays short sounds through one SoundPool of up to 16 streams, keyed by caller-chosen names. load
 * resolves a raw resource by name, unloads any sound already stored under that key and records the
 * new sound ID. play looks the key up and hands playback to a single background thread, so plays
 * run in order off the caller's thread.
 */
package focus.input

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SoundPoolBackend : SoundManager.SoundBackend {
    private var soundPool: SoundPool? = null
    private val debugEnabled = true
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val soundIds = HashMap<String, Int>()

    init {
        initSoundPool()
    }

    private fun initSoundPool() {
        // If building the pool throws, the exception is only logged and soundPool stays null, so
        // later play calls do nothing.
        try {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            soundPool = SoundPool.Builder()
                .setMaxStreams(16)
                .setAudioAttributes(audioAttributes)
                .build()

            if (debugEnabled) {
                Log.d("PSMSoundPool", "SoundPool initialized successfully!")
            }
        } catch (e: Exception) {
            if (debugEnabled) {
                Log.d("PSMSoundPool", "An exception occurred initializing the sound pool: \n $e")
            }
        }
    }

    private fun playSound(soundId: Int, key: String) {
        // Plays at full volume on both channels, with priority 0, no looping and normal rate 1.0.
        soundPool?.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f)

        if (debugEnabled) {
            Log.d("PSMSoundPool", "Played sound $key on SoundPool")
        }
    }

    override fun play(key: String) {
        val soundId = soundIds[key]

        if (soundId != null) {
            executor.execute { playSound(soundId, key) }
        } else if (debugEnabled) {
            Log.d("PSMSoundPool", "Attempted to play unknown sound: $key")
        }
    }

    @SuppressLint("DiscouragedApi")
    override fun load(context: Context, key: String, filePath: String) {
        // Looks up filePath as a resource name in the app's raw folder. getIdentifier returns 0
        // when no such resource exists, and the guard below then skips loading.
        val resourceId = context.resources.getIdentifier(filePath, "raw", context.packageName)

        if (debugEnabled) {
            Log.d("PSMSoundPool", "SoundResource: $resourceId for $key $filePath")
        }

        if (resourceId <= 0) return

        // Unload any sound already loaded under this key.
        val existingSoundId = soundIds[key]

        if (existingSoundId != null) {
            soundPool!!.unload(existingSoundId)
        }

        val soundId = soundPool!!.load(context, resourceId, 1)
        soundIds[key] = soundId
    }
}
