/*
 * Turns headset plug broadcasts into a true or false call to onChange; other actions and a null
 * intent are ignored.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells the listener whether a wired headset is plugged in, from the HEADSET_PLUG broadcast's
 * "state" extra (1 plugged, 0 unplugged).
 */
class HeadsetPlugReceiver(private val onChange: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_HEADSET_PLUG) {
            // A broadcast without the "state" extra reads as 0, so the listener gets false.
            onChange(intent.getIntExtra("state", 0) == 1)
        }
    }
}
