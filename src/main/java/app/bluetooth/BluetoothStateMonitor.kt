/*
 * Watches Bluetooth audio connections and reports each change to the `onChangeBluetoothState`
 * callback. `register` gets the adapter and asks for a headset profile proxy, whose listener
 * reports proxy availability as `AudioEvent.BT_SERVICE`. If that request succeeds, it registers a
 * receiver for headset and A2DP connection-state broadcasts, which report settled device connects
 * and disconnects as `AudioEvent.BT_DEVICE`. `unregister` removes only that receiver.
 */
package app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.audio.AudioEvent
import resources.Logger

class BluetoothStateMonitor(
    private val context: Context,
    private val onChangeBluetoothState: (isConnected: Boolean, event: AudioEvent) -> Unit
) {
    /**
     * One receiver instance is kept so that `unregister` can pass the same object that `register`
     * registered.
     */
    private val receiver = ConnectionStateReceiver()
    private val serviceListener = ProfileServiceListener()
    /**
     * Holds the result of the last `register` call. It stays unassigned when `register` returns
     * early for a missing permission.
     */
    private var adapter: BluetoothAdapter? = null

    /**
     * From Android 12 (S) the adapter comes from `BluetoothManager`, and before that from the
     * static default. Both can yield null when the device has no Bluetooth, which `register`
     * handles with `?.let`.
     */
    private fun getBluetoothAdapter() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } else {
            BluetoothAdapter.getDefaultAdapter()
        }

    /**
     * Only `register` creates a proxy with this listener, and it asks for the HEADSET profile
     * only. So `profile` is not checked and every call maps straight to `BT_SERVICE`.
     */
    private inner class ProfileServiceListener : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            Logger.log("[BThandling] BluetoothServiceListener.onServiceConnected: ")
            onChangeBluetoothState(true, AudioEvent.BT_SERVICE)
        }

        override fun onServiceDisconnected(profile: Int) {
            Logger.log("[BThandling] BluetoothServiceListener.onServiceDisconnected: ")
            onChangeBluetoothState(false, AudioEvent.BT_SERVICE)
        }
    }

    fun register() {
        adapter = getBluetoothAdapter()?.let {
            // If `getProfileProxy` returns false, no receiver is registered, but the adapter is
            // still stored through the `it` returned below.
            if (it.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
                // Both the A2DP and headset actions are in the filter, so both broadcasts reach
                // the receiver through this registration.
                val filter = IntentFilter().apply {
                    addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                }
                // Below Android 12 there is no runtime check, so registration goes ahead directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Logger.log("[BThandling] ActivityCompat.checkSelfPermission returned *not* PackageManager.PERMISSION_GRANTED ")
                    // Without the permission the adapter is not stored
                    return
                } else {
                    Logger.log("[BThandling] ActivityCompat.checkSelfPermission returned PackageManager.PERMISSION_GRANTED ")

                    // On Android 12 and later the receiver is registered only after
                    // BLUETOOTH_CONNECT is granted, which its MissingPermission suppression relies on.
                    context.registerReceiver(receiver, filter)

                }
            }
            // The value of the `let` block becomes `adapter`. The `return` above leaves `register`
            // before this assignment happens.
            it
        }
    }

    /**
     * `unregisterReceiver` throws `IllegalArgumentException` for a receiver that was never
     * registered, as happens after an early return in `register`. The catch logs that case instead
     * of crashing.
     */
    fun unregister() {
        try {
            Logger.log("[BThandling] unregisterReceiver")
            context.unregisterReceiver(receiver)
        } catch (ex: Exception) {
            Logger.log(ex.message.toString())
        }
    }

    @SuppressLint("MissingPermission")
    private inner class ConnectionStateReceiver : BroadcastReceiver() {

        /**
         * Positions 0 to 3 match the `BluetoothProfile` state values DISCONNECTED, CONNECTING,
         * CONNECTED and DISCONNECTING. Position 4 is the fallback used when an extra is absent.
         */
        private val stateNames =
            listOf("STATE_DISCONNECTED", "STATE_CONNECTING", "STATE_CONNECTED", "STATE_DISCONNECTING", "STATE_(UNKNOWN)")


        @SuppressLint("SwitchIntDef")
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger.log("[BThandling] onReceive")

            // An intent that is null or has no action is ignored.
            val action = intent?.action ?: return
            when (action) {
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    // 4 is the index of "STATE_(UNKNOWN)" in stateNames
                    val connectionState: Int = intent.getIntExtra(
                        BluetoothHeadset.EXTRA_STATE,
                        4
                    )
                    val previousBtHeadsetState: Int = intent.getIntExtra(
                        BluetoothHeadset.EXTRA_PREVIOUS_STATE,
                        4
                    )
                    // From Android 13 (TIRAMISU) the typed `getParcelableExtra` overload is used,
                    // and older versions fall back to the deprecated untyped one.
                    val device: BluetoothDevice? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }

                    var deviceName: String? = null
                    // `deviceName` stays null when the broadcast carries no device or the device
                    // reports no name. It is only used for logging.
                    device?.name?.let { deviceName = it }

                    // The state value is used directly as a list index. For example, a previous
                    // state of 1 and a new state of 2 log as "STATE_CONNECTING(1) ->
                    // STATE_CONNECTED(2)".
                    val prevState = stateNames[previousBtHeadsetState]
                    val connState = stateNames[connectionState]

                    Logger.log(
                        "[BThandling] BluetoothHeadsetReceiver.onReceive(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED): " +
                                "device=$deviceName, connectionState=$prevState($previousBtHeadsetState) -> $connState($connectionState) "
                    )
                    // Only settled states reach the callback: 2 reports true and 0 reports false.
                    // The transitional values 1 and 3 are logged only.
                    if (connectionState == BluetoothHeadset.STATE_CONNECTED || connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                        onChangeBluetoothState(connectionState == BluetoothHeadset.STATE_CONNECTED, AudioEvent.BT_DEVICE)
                    }
                }
                // `BluetoothHeadset.EXTRA_STATE` and `EXTRA_PREVIOUS_STATE` are the constants
                // inherited from `BluetoothProfile`. They are the same keys the A2DP broadcast
                // carries, so this branch reads A2DP states correctly.
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // 4 is the index of "STATE_(UNKNOWN)" in stateNames
                    val connectionState: Int = intent.getIntExtra(
                        BluetoothHeadset.EXTRA_STATE,
                        4
                    )
                    val previousBtHeadsetState: Int = intent.getIntExtra(
                        BluetoothHeadset.EXTRA_PREVIOUS_STATE,
                        4
                    )
                    val device: BluetoothDevice? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }

                    var deviceName: String? = null
                    device?.name?.let { deviceName = it }

                    val prevState = stateNames[previousBtHeadsetState]
                    val connState = stateNames[connectionState]

                    Logger.log(
                        "[BThandling] BluetoothHeadsetReceiver.onReceive(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED): " +
                                "device=$deviceName, connectionState=$prevState($previousBtHeadsetState) -> $connState($connectionState) "
                    )
                    // A2DP changes are reported with the same `BT_DEVICE` event as headset
                    // changes. The callback therefore cannot tell the two profiles apart.
                    if (connectionState == BluetoothHeadset.STATE_CONNECTED || connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                        onChangeBluetoothState(connectionState == BluetoothHeadset.STATE_CONNECTED, AudioEvent.BT_DEVICE)
                    }
                }

            }
        }

    }

}
