/*
 * Keeps one process-wide choice of active audio input and output device and re-evaluates it when a
 * facade is set, a wired headset or Bluetooth state changes, the speaker is toggled, or the first
 * observer registers. Each re-evaluation reads the device list through AudioManagerFacade, filters
 * it and may poll it, sorts devices into built-in, wired and Bluetooth slots, and picks one input
 * and one output by a fixed priority. It then adjusts speakerphone and Bluetooth SCO and pushes a
 * JSON summary to every observer. Receivers and audio focus are active only from the first
 * addObserver until the last observer is removed or clearState runs. Without a context set
 * beforehand, the headset receiver, the Bluetooth receiver and focus are skipped.
 */
package com.ralverio.party.audio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.ralverio.party.LogUtil
import com.ralverio.party.audio.bluetooth.BluetoothAudioDeviceReceiver

/**
 * The object keeps a Context in a static field for its whole lifetime, which is what this lint
 * suppression covers.
 */
@SuppressLint("StaticFieldLeak")
object AudioDeviceController {
    /**
     * Assigning a facade runs an INITIALIZED selection at once, which can toggle the speaker and
     * notify current observers; assigning null makes that selection return without changes.
     */
    var audioManagerFacade: AudioManagerFacade? = null
        set(value) {
            field = value
            // re-select devices with the new facade
            selectDeviceInternal(false, AudioDeviceEvent.INITIALIZED)
        }
    /**
     * Each non-null assignment builds a new Bluetooth receiver bound to that context; a null
     * assignment keeps the previous receiver.
     */
    var context: Context? = null
        set(value) {
            field = value
            if (value != null)
                bluetoothAudioDeviceReceiver = BluetoothAudioDeviceReceiver(value, onChangeBluetoothState)
        }
    private var bluetoothAudioDeviceReceiver: BluetoothAudioDeviceReceiver? = null
    /**
     * They change only when a selection yields a non-null candidate, so they persist across
     * selections that pick nothing new. Their ids, or -1 when null, are what
     * selectDeviceToActivate compares against.
     */
    private var activeInputDevice: AudioDeviceInfo? = null
    private var activeOutputDevice: AudioDeviceInfo? = null
    /**
     * Cached across selections: each selection overwrites one only when that type appears in the
     * filtered list, and only clearState resets them.
     */
    private var builtinEarpiece: AudioDeviceInfo? = null
    private var builtinSpeaker: AudioDeviceInfo? = null
    private var builtinMic: AudioDeviceInfo? = null
    /**
     * The change from empty to non-empty starts observing, and the change back to empty stops it.
     */
    private var observers: MutableList<AudioDeviceControllerObserver> = mutableListOf()

    /**
     * Indexed by the AudioDeviceInfo type value and used only for logging; types 16 and 17 map to
     * empty strings, and any type at or beyond the list size is logged as TYPE_UNKNOWN.
     */
    private val deviceTypeName = listOf(
        "TYPE_UNKNOWN", // 0
        "TYPE_BUILTIN_EARPIECE", // 1
        "TYPE_BUILTIN_SPEAKER", // 2
        "TYPE_WIRED_HEADSET", // 3
        "TYPE_WIRED_HEADPHONES", // 4
        "TYPE_LINE_ANALOG", // 5
        "TYPE_LINE_DIGITAL", // 6
        "TYPE_BLUETOOTH_SCO", // 7
        "TYPE_BLUETOOTH_A2DP", // 8
        "TYPE_HDMI", // 9
        "TYPE_HDMI_ARC", // 10
        "TYPE_USB_DEVICE", // 11
        "TYPE_USB_ACCESSORY", // 12
        "TYPE_DOCK", // 13
        "TYPE_FM", // 14
        "TYPE_BUILTIN_MIC", // 15
        "", "", // 16, 17
        "TYPE_TELEPHONY", // 18
        "TYPE_AUX_LINE", // 19
        "TYPE_IP", // 20
        "TYPE_BUS", // 21
        "TYPE_USB_HEADSET", // 22
        "TYPE_HEARING_AID", // 23
        "TYPE_BUILTIN_SPEAKER_SAFE" // 24
    )

    /**
     * Produces up to two entries, the input flagged as source and the output as sink, each marked
     * when it is the built-in speaker; a null side is dropped, so a one-sided update yields a
     * one-element list.
     */
    private fun createDeviceJson(input: AudioDeviceInfo?, output: AudioDeviceInfo?): String {
        val inputDevice = input?.let {
            AudioDevice(it.id, it.productName.toString(), true, false, isBuiltinSpeaker(it.type))
        }
        val outputDevice = output?.let {
            AudioDevice(it.id, it.productName.toString(), false, true, isBuiltinSpeaker(it.type))
        }
        return Gson().toJson(AudioDevices(listOfNotNull(inputDevice, outputDevice)))
    }

    private fun getDevicesWithFilter(
        audioManagerFacade: AudioManagerFacade,
        connectionTriggered: Boolean,
        audioDeviceEvent: AudioDeviceEvent,
    ): List<AudioDeviceInfo> {
        // Bluetooth devices are removed while a Bluetooth disconnect is handled or while the
        // service was last reported off, and wired devices only on a wired disconnect, so a
        // just-removed device cannot be chosen even if it is still listed.
        var devices = audioManagerFacade.getDevices(AudioManager.GET_DEVICES_ALL).toList()
        logDeviceList(" BEFORE FILTER", devices)
        // bt
        if ((!connectionTriggered && audioDeviceEvent == AudioDeviceEvent.BT_DEVICE) || !this@AudioDeviceController.isBluetoothOn) {
            devices = devices.filter { !isBluetoothDevice(it.type) }
        }
        // wire
        if (!connectionTriggered && audioDeviceEvent == AudioDeviceEvent.WIRED_DEVICE) {
            devices = devices.filter { !isWiredDevice(it.type) }
        }
        logDeviceList(" AFTER FILTER", devices)
        return devices
    }

    /**
     * Starts true and is changed only by BT_SERVICE events; while false, every device list
     * excludes Bluetooth devices.
     */
    private var isBluetoothOn = true

    /**
     * Only BT_DEVICE and WIRED_DEVICE have matching device types; any other event matches nothing,
     * which leaves the connect-triggered candidate null.
     */
    private fun isDeviceOfEvent(
        deviceType: Int,
        event: AudioDeviceEvent,
    ) = when (event) {
        AudioDeviceEvent.BT_DEVICE -> isBluetoothDevice(deviceType)
        AudioDeviceEvent.WIRED_DEVICE -> isWiredDevice(deviceType)
        else -> false
    }

    private fun isBluetoothDevice(deviceType: Int) = listOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
    ).contains(deviceType)

    /**
     * Line, HDMI and dock types count as neither wired nor Bluetooth, so they are never filtered
     * out by an event.
     */
    private fun isWiredDevice(deviceType: Int) = listOf(
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET
    ).contains(deviceType)

    /**
     * Polls until the list agrees with the event: for a connect, until a device of that kind
     * appears; for a disconnect, until none remains. It retries up to 100 times, 100 ms apart,
     * blocking the calling thread for up to about 10 seconds, and returns the latest list even if
     * it never agreed. Other events return the first list as is.
     */
    private fun getUpdatedDeviceList(
        audioManagerFacade: AudioManagerFacade,
        connectionTriggered: Boolean,
        audioDeviceEvent: AudioDeviceEvent,
    ): List<AudioDeviceInfo> {

        // first attempt to get devices
        var devices = getDevicesWithFilter(audioManagerFacade, connectionTriggered, audioDeviceEvent)
        logDeviceList("GOT DEVICES 1st time", devices)
        // if its bt/wired and nothing was found, do a few more attempts
        if (listOf(AudioDeviceEvent.WIRED_DEVICE, AudioDeviceEvent.BT_DEVICE).contains(audioDeviceEvent)) {
            val maxAttempts = 100
            for (attempt in 1..maxAttempts) {

                // Starts as a failure on connect, so an empty or unrelated list causes a retry,
                // and as a success on disconnect, so only a lingering device of that kind causes
                // one.
                var deviceFail =
                    if (connectionTriggered) {
                        // go to next attempt  if no registered device on device list
                        true
                    } else {
                        // default check for finding if wired/bt is in the list
                        false
                    }

                devices.forEach { device ->
                    if (connectionTriggered && isDeviceOfEvent(device.type, audioDeviceEvent)) {
                        deviceFail = false
                    } else if (!connectionTriggered && isDeviceOfEvent(device.type, audioDeviceEvent)) {
                        deviceFail = true
                    }
                }
                if (deviceFail) {
                    // Example: a headset that first shows up on the third read is returned after
                    // two sleeps, about 200 ms.
                    Thread.sleep(100L)
                    devices = getDevicesWithFilter(audioManagerFacade, connectionTriggered, audioDeviceEvent)
                    logDeviceList("RETRY($attempt)", devices)
                } else {
                    // found required device!
                    return devices
                }
            }
        }
        return devices
    }

    /**
     * On a connect event the candidate on each side is only the newly connected device of that
     * kind; otherwise it is the first entry of that side's priority list. A candidate whose id
     * equals the active one becomes null, so an unchanged side leaves state alone, and if both
     * sides are unchanged no observer is notified.
     */
    internal fun selectDeviceInternal(
        connectionTriggered: Boolean,
        audioDeviceEvent: AudioDeviceEvent,
    ) {
        logVerbose("[BThandling] selectDeviceInternal (connectionTriggered:$connectionTriggered) ")
        // Without a facade nothing is read or changed, including the cached built-ins.
        val audioManagerFacade = audioManagerFacade ?: return
        val devices = getUpdatedDeviceList(audioManagerFacade, connectionTriggered, audioDeviceEvent)
        logVerbose("[BThandling] devices ${devices.size} ")
        var connectedInputDevice: AudioDeviceInfo? = null
        var connectedOutputDevice: AudioDeviceInfo? = null
        var bluetoothInputDevice: AudioDeviceInfo? = null
        var bluetoothDeviceOutputHFP: AudioDeviceInfo? = null
        var bluetoothDeviceOutputA2DP: AudioDeviceInfo? = null
        var wiredInputDevice: AudioDeviceInfo? = null
        var wiredOutputDevice: AudioDeviceInfo? = null

        // When several devices fall into one slot, the last one in list order wins, both for the
        // connected candidate and for each typed slot.
        devices.forEach { device ->
            if (connectionTriggered && isDeviceOfEvent(device.type, audioDeviceEvent)) {
                // A device of the event's kind counts as input when it is a source and as output
                // otherwise, whatever its exact type.
                if (device.isSource) {
                    connectedInputDevice = device
                } else {
                    connectedOutputDevice = device
                }
            }
            when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_MIC -> {
                    // get device builtin mic
                    builtinMic = device
                }
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> {
                    // get device builtin earpiece
                    builtinEarpiece = device
                }
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
                    // get default builtin speaker
                    builtinSpeaker = device
                }
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_HEADSET
                -> {
                    // wired input or output, depending on the direction
                    if (device.isSource) {
                        wiredInputDevice = device
                    } else {
                        wiredOutputDevice = device
                    }
                }
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> {
                    // headphones are output only
                    wiredOutputDevice = device
                }
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
                    // bluetooth input or HFP output
                    if (device.isSource) {
                        bluetoothInputDevice = device
                    } else {
                        bluetoothDeviceOutputHFP = device
                    }
                }
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
                    // bluetooth input or A2DP output
                    if (device.isSource) {
                        bluetoothInputDevice = device
                    } else {
                        bluetoothDeviceOutputA2DP = device
                    }
                }
            }
        }
        // INIT: call toggle to open loudspeakers
        if (audioDeviceEvent === AudioDeviceEvent.INITIALIZED && builtinSpeaker != null && builtinEarpiece == null && audioManagerFacade.isSpeakerphoneOn().not()) {
            // Limited to INITIALIZED on devices with a speaker but no earpiece, and only while the
            // speakerphone is off, so repeated initializations do not flip it back.
            audioManagerFacade.toggleSpeaker()
        }

        // get list of input devices & get first suitable device
        val listOfInputDevices = listOfNotNull(bluetoothInputDevice, wiredInputDevice, builtinMic)
        // Input priority is Bluetooth, then wired, then the built-in mic. Example: with Bluetooth
        // mic id 7 already active and no connect event, the candidate 7 equals the active id, the
        // result is null, and the SCO start and stop below are both skipped.
        val suitableInputDevice: AudioDeviceInfo? = selectDeviceToActivate(
            connectionTriggered,
            connectedInputDevice,
            listOfInputDevices,
            getInputDeviceId()
        )
        // get list of OUTPUT devices & get first suitable device
        val listOfOutputDevices = listOfNotNull(
            bluetoothDeviceOutputHFP,
            bluetoothDeviceOutputA2DP,
            wiredOutputDevice,
            builtinEarpiece?.let {
                // call toggle to switch between loudspeakers and the built-in earpiece
                if (audioManagerFacade.isSpeakerphoneOn()) builtinSpeaker else builtinEarpiece
            } ?: builtinSpeaker // default to loudspeakers, to prevent no output
        )
        // Output priority is Bluetooth HFP, then A2DP, then wired, then the built-in slot, which
        // is the speaker when the speakerphone is on or no earpiece exists, and the earpiece
        // otherwise.
        val suitableOutputDevice: AudioDeviceInfo? = selectDeviceToActivate(
            connectionTriggered, connectedOutputDevice, listOfOutputDevices, getOutputDeviceId()
        )

        // a non-speaker output was selected, so turn the speakerphone off
        if (suitableOutputDevice != null && suitableOutputDevice != builtinSpeaker) {
            // Skipped when the result is null, so an unchanged output never touches the
            // speakerphone.
            audioManagerFacade.enableSpeakerphone(false)
        }

        // start bluetooth sco for a bluetooth microphone, stop it for any other input
        if (suitableInputDevice != null && suitableInputDevice == bluetoothInputDevice) {
            // During startObserving the first observer is not yet in the list, so this start is
            // skipped there and startObserving restarts SCO on its own for an SCO output.
            if (observers.size > 0) { // only while someone is observing
                logVerbose("[BThandling] audioManagerFacade?.startBluetoothSco() ------------ ")
                audioManagerFacade.startBluetoothSco()
            }
        } else if (suitableInputDevice != null && suitableInputDevice != bluetoothInputDevice) {
            // Any newly chosen input that is not the Bluetooth mic stops SCO, whether or not SCO
            // was running.
            audioManagerFacade.stopBluetoothSco()
        }
        logActiveDevice("BEFORE:")
        // Only non-null results overwrite the active devices; a null side keeps its previous
        // value.
        suitableInputDevice?.let {
            activeInputDevice = it
        }
        suitableOutputDevice?.let {
            activeOutputDevice = it
        }
        logActiveDevice("AFTER: ")
        // Observers receive only the changed sides, and nothing when both are null.
        notifyObservers(suitableInputDevice, suitableOutputDevice)
    }

    private fun logActiveDevice(text: String) {
        logVerbose("[BThandling] $text ------------ i:${getInputDeviceId()} o:${getOutputDeviceId()}")
    }

    private fun logDeviceList(text: String, list: List<AudioDeviceInfo>) {
        logVerbose("[BThandling] $text ------------ ")
        list.forEach { device ->
            val devTypeName = if (device.type >= deviceTypeName.size) "TYPE_UNKNOWN" else deviceTypeName[device.type]
            logVerbose(
                "[BThandling] device: " +
                        "id:${device.id}, " +
                        "name:${device.productName} " +
                        "type:$devTypeName(${device.type}) " +
                        "isSource(input):${device.isSource}," +
                        ""
            )
        }
        logVerbose("[BThandling] ------------ ")
    }

    /**
     * Example: without a connect event, list [wired id 12, mic id 3] and active id 3 gives wired
     * 12, while active id 12 gives null. A null candidate stays null even against an active id of
     * -1.
     */
    private fun selectDeviceToActivate(
        connectionTriggered: Boolean,
        connectedDevice: AudioDeviceInfo?,
        list: List<AudioDeviceInfo>,
        activeDeviceId: Int,
    ): AudioDeviceInfo? {
        val suitable: AudioDeviceInfo? = if (connectionTriggered) connectedDevice else list.getOrNull(0)
        return suitable.takeIf { it?.id != activeDeviceId }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *    //
    //    * * * * * * * * * * * * * * * * * * * * * REGISTRY * * * * * * * * * * * * * * * * * * * * * * * //

    private fun startObserving() {
        // Cleared first so a focus loss from an earlier session does not affect this one.
        isMicrophoneLost = false
        // initialise the device selection
        selectDeviceInternal(false, AudioDeviceEvent.INITIALIZED)
        // restart bluetooth sco if a bluetooth sco output is active
        if (activeOutputDevice?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            // The INITIALIZED selection above returns null for an SCO output that is already
            // active and skips its own SCO start with no observers, so SCO is restarted here.
            logVerbose("[BThandling] audioManagerFacade?.startBluetoothSco() OnstartObserving ")
            audioManagerFacade?.startBluetoothSco()
        }
        // Receivers are registered after the initial selection, so they see only changes from here
        // on; a null context skips registration and focus.
        context?.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        bluetoothAudioDeviceReceiver?.startReceiver()
        context?.let {
            // On focus loss the requester's callback marks the microphone lost and tells every
            // observer.
            audioFocusRequester.acquire(it)
        }
    }

    /**
     * The same context that registered the headset receiver must still be set, because the
     * platform throws when unregistering a receiver it does not hold.
     */
    private fun stopObserving() {
        context?.let {
            audioFocusRequester.release(it)
        }
        context?.unregisterReceiver(wiredHeadsetReceiver)
        bluetoothAudioDeviceReceiver?.stopReceiver()
        // stop bt connection only if the microphone was not lost
        if (isMicrophoneLost != true) {
            audioManagerFacade?.stopBluetoothSco()
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *    //
    //    * * * * * * * * * * * OBSERVER PATTERN  * * * * * * * * * * * * * * * * * * * * * * * * * * * //

    fun addObserver(observer: AudioDeviceControllerObserver, shouldNotifyCurrent: Boolean = false) {
        // The first observer starts observing before it is added, so it gets the current state
        // only through shouldNotifyCurrent, and only when the active output is the built-in
        // speaker. Duplicates are not checked, so an observer added twice is notified twice and
        // must be removed twice.
        if (observers.isEmpty()) {
            startObserving()
        }
        if (shouldNotifyCurrent && activeOutputDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            notifyObserver(observer, activeInputDevice, activeOutputDevice)
        this.observers.add(observer)
    }

    /**
     * Stops observing if anyone is registered, then drops cached devices, observers and the
     * Bluetooth receiver; context and facade stay set, but a new receiver is built only on the
     * next context assignment.
     */
    fun clearState() {
        if (observers.isNotEmpty()) {
            stopObserving()
        }
        bluetoothAudioDeviceReceiver = null
        activeInputDevice = null
        activeOutputDevice = null
        builtinEarpiece = null
        builtinSpeaker = null
        builtinMic = null
        observers = mutableListOf()
    }

    /**
     * Same payload and null rule as notifyObservers, sent to one observer.
     */
    private fun notifyObserver(observer: AudioDeviceControllerObserver, input: AudioDeviceInfo?, output: AudioDeviceInfo?) {
        if (input == null && output == null) return
        val deviceJson = createDeviceJson(input, output)
        logVerbose("[BThandling] deviceJson:$deviceJson")
        observer.onChangeAudioDevice(deviceJson)
    }

    private fun notifyObservers(
        input: AudioDeviceInfo?,
        output: AudioDeviceInfo?,
    ) {
        if (input == null && output == null) return
        val deviceJson = createDeviceJson(input, output)
        logVerbose("[BThandling] deviceJson:$deviceJson")
        observers.forEach { it.onChangeAudioDevice(deviceJson) }
    }

    fun removeObserver(observer: AudioDeviceControllerObserver) {
        // stopObserving runs whenever the list is empty after removal, including when the observer
        // was not in it.
        this.observers.remove(observer)
        if (this.observers.isEmpty()) {
            stopObserving()
        }

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *    //
    //    * * * * * * * * * * * * * * * * * 3RD PARTY OBSERVERS * * * * * * * * * * * * * * * * * * * * * * * * //

    /**
     * Marks the microphone as lost when the audio focus is lost and notifies all observers.
     */
    var audioFocusRequester = AudioFocusRequester {
        // Set before observers are told, so a later stopObserving leaves SCO alone.
        isMicrophoneLost = true
        // notify parent, accept mic does not exist
        this.observers.forEach { it.onMicrophoneLost() }
    }

    /**
     * Every log call in this object comes here, so the [BThandling] messages produce no output,
     * though callers still build their strings.
     */
    internal fun logVerbose(text: String) {
        // verbose logging is disabled
    }

    fun getInputDeviceId(): Int {
        // -1 stands for no active device and is the id compared in selectDeviceToActivate.
        return activeInputDevice?.id ?: -1
    }

    fun getOutputDeviceId(): Int {
        return activeOutputDevice?.id ?: -1
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *    //
    //    * * * * * * * * SPEAKER SPECIFIC METHODS * * * * * * * * * * * * * //


    private fun isBuiltinSpeaker(type: Int) = type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER

    /**
     * Plugging in passes connectionTriggered true, so the selection waits for the wired device to
     * appear and activates only it; unplugging filters wired devices out and falls back to the
     * priority lists.
     */
    private val onChangeWiredHeadsetState =
        fun(enabled: Boolean) {
            logVerbose("[] onChangeWiredHeadsetState (enabled:$enabled) ")
            // a wired headset was plugged in, so turn the speakerphone off
            if (enabled) {
                audioManagerFacade?.enableSpeakerphone(false)
            }
            selectDeviceInternal(enabled, AudioDeviceEvent.WIRED_DEVICE)
        }

    /**
     * Registered for headset plug broadcasts in startObserving and unregistered in stopObserving.
     */
    private val wiredHeadsetReceiver = WiredHeadsetReceiver(onChangeWiredHeadsetState)

    private val onChangeBluetoothState =
        fun(connectionTriggered: Boolean, audioDeviceEvent: AudioDeviceEvent) {
            // update the bt availability
            if (audioDeviceEvent == AudioDeviceEvent.BT_SERVICE) {
                // When Bluetooth turns off, the flag becomes false before the selection below, so
                // that selection excludes Bluetooth devices.
                isBluetoothOn = connectionTriggered
            }
            // do not select device on service triggered on enable
            if (audioDeviceEvent != AudioDeviceEvent.BT_SERVICE || !connectionTriggered) {
                // Turning the service on selects nothing, since no Bluetooth device is connected
                // yet; device events and the service turning off always select.
                selectDeviceInternal(connectionTriggered, audioDeviceEvent)
            }
        }

    /**
     * Set by focus loss and cleared by startObserving; while true, stopObserving does not stop
     * SCO.
     */
    private var isMicrophoneLost = false

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *    //
    //    * * * * * * * * * * * * * * * * * * * * * TOGGLER SPEAKER * * * * * * * * * * * * * * * * * * * * * * * //

    fun toggleSpeaker() {
        // Stops SCO before the speaker turns on. When turned on, the speaker and mic become active
        // and observers are told, unless the speaker was already the active output. When turned
        // off, a TOGGLE_SPEAKER selection runs; that event matches no device type, so the priority
        // lists decide, and the built-in slot now gives the earpiece if one exists.
        audioManagerFacade?.let {
            if (!it.isSpeakerphoneOn()) {
                it.stopBluetoothSco()
            }
            it.toggleSpeaker()
            if (it.isSpeakerphoneOn()) { // we turn it ON
                // report the builtin speaker and mic as the active devices
                if (getOutputDeviceId() != builtinSpeaker?.id) {
                    activeOutputDevice = builtinSpeaker
                    activeInputDevice = builtinMic
                    notifyObservers(activeInputDevice, activeOutputDevice)
                }
            } else { // we turn it OFF
                selectDeviceInternal(false, AudioDeviceEvent.TOGGLE_SPEAKER)
            }
        }
    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    //    * * * * * * * * * * * * * * * * * * PHONE CALL SPECIFIC METHODS * * * * * * * * * * * * * * * * * * *
    fun isCallStateBusy(): Boolean {
        // on API >= 31 this always reports false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return false
        }
        // A missing context or telephony service counts as not busy.
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return false
        // Only IDLE returns false; OFFHOOK, RINGING and any other value fall through to true.
        @Suppress("DEPRECATION")
        when (telephonyManager.callState) {
            TelephonyManager.CALL_STATE_IDLE -> {
                LogUtil.d("CALL_STATE_IDLE")
                return false
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                LogUtil.d("CALL_STATE_OFFHOOK")
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                LogUtil.d("CALL_STATE_RINGING")
            }
        }
        return true
    }
}
