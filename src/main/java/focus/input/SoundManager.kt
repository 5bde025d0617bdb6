/*
 * Holds one process-wide backend, by default a SoundPool one, and plays named sounds through it.
 * Sounds are loaded from a map of key to resource name and played by key while enabled. One
 * pending key can also be stored and played later with playPending.
 */
package focus.input

import android.content.Context

import com.facebook.react.bridge.ReadableMap

object SoundManager {
    private var backend: SoundBackend? = null
    private var pendingKey: String? = null
    private var enabled: Boolean = true

    init {
        initBackend()
    }

    private fun initBackend() {
        // If the backend constructor throws, backend stays null and plays and loads are skipped;
        // loadSounds retries creating it.
        backend = try {
            SoundPoolBackend()
        } catch (e: Exception) {
            null
        }
    }

    fun loadSounds(context: Context, soundConfig: ReadableMap?) {
        if (backend == null) {
            initBackend()
        }

        if (soundConfig != null) {
            val iterator = soundConfig.entryIterator
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val destination = entry.key
                // Each map value must be a string; any other type throws ClassCastException here.
                val source = entry.value as String
                backend?.load(context, destination, source)
            }
        }
    }

    fun playPending() {
        pendingKey?.let { play(it) }
    }

    fun play(key: String) {
        if (enabled && backend != null) {
            backend?.play(key)
        }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setPendingKey(key: String?) {
        pendingKey = key
    }

    interface SoundBackend {
        fun play(key: String)
        fun load(context: Context, key: String, filePath: String)
    }
}
