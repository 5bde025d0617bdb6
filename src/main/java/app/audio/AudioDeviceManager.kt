/*
 * Singleton that picks the app's active audio input and output and reports each change to
 * registered observers as JSON. Startup, headset plug broadcasts, Bluetooth callbacks and
 * toggleSpeaker all lead to selectDevices. selectDevices scans devices through the facade with
 * filtering and retries, then picks by a fixed priority. It also adjusts speakerphone and
 * Bluetooth SCO, stores the picks and notifies observers. init must supply the context and
 * setFacade the facade; until then registrations and scans do nothing. The headset receiver,
 * Bluetooth monitor and audio focus request are active only while at least one observer is
 * registered.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager
import app.bluetooth.BluetoothStateMonitor
import com.google.gson.Gson
import com.ralverio.party.audio.AudioDevice
import com.ralverio.party.audio.AudioDevices
import resources.Logger

// region AudioDeviceManager
@SuppressLint("StaticFieldLeak") object AudioDeviceManager {
  /**
   * Set by init. While it is null, registering the headset receiver, requesting audio focus and
   * reading telephony state are all skipped.
   */
  private var context: Context? = null
  /**
   * Set by setFacade. Every scan and every speaker or SCO change goes through it, and
   * selectDevices and toggleSpeaker return early while it is null.
   */
  private var audioManagerFacade: AudioManagerFacade? = null
  /**
   * Created by init only when the context is non-null. It is registered when monitoring starts and
   * unregistered when it stops.
   */
  private var bluetoothController: BluetoothStateMonitor? = null

  /**
   * Currently chosen devices. selectDevices only replaces them with non-null picks, and they are
   * read through inputDeviceId and outputDeviceId.
   */
  private var inputDevice: AudioDeviceInfo? = null
  private var outputDevice: AudioDeviceInfo? = null

  /**
   * Built-in devices remembered from scans. They are overwritten when seen but never cleared, so a
   * value from an earlier scan survives if the device is absent later.
   */
  private var earpieceDevice: AudioDeviceInfo? = null
  private var speakerDevice: AudioDeviceInfo? = null
  private var micDevice: AudioDeviceInfo? = null

  /**
   * Set by a transient audio focus loss and reset when monitoring starts. While it is true,
   * stopMonitoring leaves Bluetooth SCO running.
   */
  private var microphoneLost = false

  /**
   * Indexed by AudioDeviceInfo.type for logging only; any type at or beyond its size is logged as
   * TYPE_UNKNOWN.
   */
  private val typeNames =
      listOf(
          "TYPE_UNKNOWN",
          "TYPE_BUILTIN_EARPIECE",
          "TYPE_BUILTIN_SPEAKER",
          "TYPE_WIRED_HEADSET",
          "TYPE_WIRED_HEADPHONES",
          "TYPE_LINE_ANALOG",
          "TYPE_LINE_DIGITAL",
          "TYPE_BLUETOOTH_SCO",
          "TYPE_BLUETOOTH_A2DP",
          "TYPE_HDMI",
          "TYPE_HDMI_ARC",
          "TYPE_USB_DEVICE",
          "TYPE_USB_ACCESSORY",
          "TYPE_DOCK",
          "TYPE_FM",
          "TYPE_BUILTIN_MIC",
          "",
          "", // TYPE_FM_TUNER, TYPE_TV_TUNER
          "TYPE_TELEPHONY",
          "TYPE_AUX_LINE",
          "TYPE_IP",
          "TYPE_BUS",
          "TYPE_USB_HEADSET",
          "TYPE_HEARING_AID",
          "TYPE_BUILTIN_SPEAKER_SAFE")

  /**
   * Monitoring starts when the first observer is added and stops when the list becomes empty
   * again.
   */
  private var observers: MutableList<AudioDeviceObserver> = ArrayList()

  /**
   * The flag is set before observers are called, so a stopMonitoring triggered later skips
   * stopping SCO.
   */
  private fun notifyMicrophoneLost() {
    microphoneLost = true
    for (observer in observers) {
      observer.onMicrophoneLost()
    }
  }

  /**
   * Wraps whichever devices are non-null into one AudioDevices list. The input gets the Boolean
   * pair true,false and the output false,true, and the last flag marks the built-in speaker. For
   * example, an output-only switch to the speaker yields a one-element list.
   */
  private fun buildDeviceJson(
      inputDeviceToActivate: AudioDeviceInfo?,
      outputDeviceToActivate: AudioDeviceInfo?,
  ): String {
    val inputDevice =
        inputDeviceToActivate?.let { deviceInfo ->
          AudioDevice(
              deviceInfo.id,
              deviceInfo.productName.toString(),
              true,
              false,
              deviceInfo.type.isSpeakerType)
        }

    val outputDevice =
        outputDeviceToActivate?.let { deviceInfo ->
          AudioDevice(
              deviceInfo.id,
              deviceInfo.productName.toString(),
              false,
              true,
              deviceInfo.type.isSpeakerType)
        }

    return Gson().toJson(AudioDevices(listOfNotNull(inputDevice, outputDevice)))
  }
  /**
   * Mirrors the Bluetooth service state reported with BT_SERVICE; while it is false, every scan
   * drops Bluetooth devices.
   */
  private var filterEnabled = true

  /**
   * SCO and A2DP both count as Bluetooth, both for filtering and for matching BT_DEVICE events.
   */
  private val Int.isBluetoothType: Boolean
    get() = listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        .contains(this)

  /**
   * The same four types drive both wired filtering and WIRED_DEVICE matching.
   */
  private val Int.isWiredType: Boolean
    get() =
        listOf(
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET)
            .contains(this)

  private val Int.isSpeakerType: Boolean
    get() = this == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER

  /**
   * Reads every input and output device. On a disconnect event it drops the whole class that was
   * disconnected, so no device of that class can be picked.
   */
  private fun getFilteredDevices(
      facade: AudioManagerFacade,
      connected: Boolean,
      event: AudioEvent,
  ): List<AudioDeviceInfo> {
    var devices = facade.getDevices(AudioManager.GET_DEVICES_ALL).toList()

    logDevices(" BEFORE FILTER", devices)

    // 1. If a BT device disconnected, or filterEnabled is off - filter out all BT devices
    if ((!connected && event == AudioEvent.BT_DEVICE) || !filterEnabled) {
      // Example: a BT_DEVICE disconnect, or the Bluetooth service being off, leaves only
      // non-Bluetooth devices.
      devices = devices.filter { !it.type.isBluetoothType }
    }

    // 2. If switching from HEADSET - filter out all WIRED devices
    if (!connected && event == AudioEvent.WIRED_DEVICE) {
      devices = devices.filter { !it.type.isWiredType }
    }

    logDevices(" AFTER FILTER", devices)

    return devices
  }

  /**
   * Polls until the device list reflects the event: on a connect at least one matching device must
   * appear, and on a disconnect none may remain. It retries up to 100 times with 100 ms sleeps, so
   * it can block the calling thread for about 10 seconds, and it then returns whatever the last
   * scan gave.
   */
  private fun getDevicesWithRetry(
      facade: AudioManagerFacade,
      connectionTriggered: Boolean,
      event: AudioEvent,
  ): List<AudioDeviceInfo> {
    var devices = getFilteredDevices(facade, connectionTriggered, event)
    logDevices("GOT DEVICES 1st time", devices)

    // Retry until the connected device shows up, or the disconnected one is gone
    if (event in listOf(AudioEvent.WIRED_DEVICE, AudioEvent.BT_DEVICE)) {
      repeat(100) { index ->
        val isReady =
            if (connectionTriggered) devices.any { it.type.matches(event) }
            else devices.none { it.type.matches(event) }

        if (isReady) return devices

        Thread.sleep(100)
        devices = getFilteredDevices(facade, connectionTriggered, event)
        logDevices("RETRY(${index + 1})", devices)
      }
    }

    return devices
  }

  /**
   * Ties an event to its device class. Events other than BT_DEVICE and WIRED_DEVICE match no
   * device, so they never produce a preferred device.
   */
  private fun Int.matches(event: AudioEvent): Boolean =
      when (event) {
        AudioEvent.BT_DEVICE -> isBluetoothType
        AudioEvent.WIRED_DEVICE -> isWiredType
        else -> false
      }

  private fun logState(message: String) {
    log("[BThandling] ${message} ------------ i:$inputDeviceId o:$outputDeviceId")
  }

  private fun logDevices(
      message: String,
      devices: List<AudioDeviceInfo>,
  ) {
    log("[BThandling] ${message} ------------ ")
    for (device in devices) {
      val typeName = if (device.type >= typeNames.size) "TYPE_UNKNOWN" else typeNames[device.type]
      log(
          "[BThandling] device: id:${device.id}, name:${device.productName} type:$typeName(${device.type}) isSource(input):${device.isSource},")
    }
    log("[BThandling] ------------ ")
  }

  /**
   * Core of the manager: it scans, sorts devices into role slots, picks the input and output,
   * adjusts speakerphone and SCO, stores the picks and notifies observers. connectionTriggered
   * means a device of the event's class was just connected, and that device then wins over the
   * priority order.
   */
  private fun selectDevices(
      connectionTriggered: Boolean,
      event: AudioEvent,
  ) {
    log("[BThandling] selectDeviceInternal (connectionTriggered:$connectionTriggered) ")

    val facade = audioManagerFacade ?: return
    val devices = getDevicesWithRetry(facade, connectionTriggered, event)

    log("[BThandling] devices ${devices.size} ")

    var preferredInputDevice: AudioDeviceInfo? = null
    var preferredOutputDevice: AudioDeviceInfo? = null

    var bluetoothInput: AudioDeviceInfo? = null
    var bluetoothOutputClassic: AudioDeviceInfo? = null
    var bluetoothOutputA2dp: AudioDeviceInfo? = null
    var wiredInput: AudioDeviceInfo? = null
    var wiredOutputFallback: AudioDeviceInfo? = null

    // When several devices fill the same slot, the later one in the list wins.
    for (device in devices) {
      // On a connect, the last matching device of the event's class becomes the preferred input or
      // output, depending on isSource.
      if (connectionTriggered && device.type.matches(event)) {
        if (device.isSource) preferredInputDevice = device else preferredOutputDevice = device
      }

      when (device.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> earpieceDevice = device
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> speakerDevice = device
        // USB devices and wired headsets can fill either direction; wired headphones fill only the
        // output slot.
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET -> {
          if (device.isSource) wiredInput = device else wiredOutputFallback = device
        }
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> wiredOutputFallback = device
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
          if (!device.isSource) bluetoothOutputClassic = device else bluetoothInput = device
        }
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
          if (!device.isSource) bluetoothOutputA2dp = device else bluetoothInput = device
        }
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> micDevice = device
      }
    }

    // Default to Speaker during initial startup if there is no earpiece
    if (event == AudioEvent.INITIALIZED) {
      // It toggles only when speakerphone is off, so a repeated INITIALIZED scan does not flip it
      // back off.
      if (speakerDevice != null && earpieceDevice == null && !facade.isSpeakerphoneOn) {
        facade.toggleSpeakerphone()
      }
    }

    // Input priority without a connect is Bluetooth, then wired, then the built-in mic. A null
    // result means nothing is available or the winner is already active.
    val activeInputDevice =
        pickDevice(
            connectionTriggered,
            preferredInputDevice,
            listOfNotNull(bluetoothInput, wiredInput, micDevice),
            inputDeviceId)

    // Output priority is SCO, then A2DP, then wired, then the built-in slot, which holds the
    // earpiece unless speakerphone is on or there is no earpiece. Example: with an earpiece and
    // speaker, speakerphone off and nothing else connected, the earpiece is chosen unless it is
    // already active.
    val activeOutputDevice =
        pickDevice(
            connectionTriggered,
            preferredOutputDevice,
            listOfNotNull(
                bluetoothOutputClassic,
                bluetoothOutputA2dp,
                wiredOutputFallback,
                if (earpieceDevice == null) speakerDevice
                else if (facade.isSpeakerphoneOn) speakerDevice else earpieceDevice),
            outputDeviceId)

    // Force speakerphone off if we are switching to anything else
    if (activeOutputDevice != null && activeOutputDevice != speakerDevice) {
      // A null pick leaves speakerphone untouched, since null also means the output stayed the
      // same.
      facade.isSpeakerphoneOn = false
    }

    // During the first scan from addObserver the observer list is still empty, so this branch does
    // not start SCO then.
    if (activeInputDevice != null && activeInputDevice == bluetoothInput) {
      if (observers.size > 0) {
        log("[BThandling] audioManagerFacade?.startBluetoothSco() ------------ ")
        facade.startBluetoothSco()
      }
    } else if (activeInputDevice != null && activeInputDevice != bluetoothInput) {
      // Any non-Bluetooth input pick stops SCO; a null pick leaves SCO as it was.
      facade.stopBluetoothSco()
    }

    logState("BEFORE:")

    // Null picks keep the previous device, so the stored ids stay valid for the next pickDevice
    // comparison.
    if (activeInputDevice != null) {
      inputDevice = activeInputDevice
    }

    if (activeOutputDevice != null) {
      outputDevice = activeOutputDevice
    }

    logState("AFTER: ")

    // Observers receive only the devices that changed; when both picks are null, nothing is sent.
    notifyObservers(activeInputDevice, activeOutputDevice)
  }

  /**
   * Single-observer variant, used by addObserver to replay the current devices to a new observer.
   */
  private fun notifyObserver(
      observer: AudioDeviceObserver,
      inputDeviceToActivate: AudioDeviceInfo?,
      outputDeviceToActivate: AudioDeviceInfo?,
  ) {
    if (inputDeviceToActivate != null || outputDeviceToActivate != null) {
      val deviceJson = buildDeviceJson(inputDeviceToActivate, outputDeviceToActivate)
      log("[BThandling] deviceJson:$deviceJson")
      observer.onChangeAudioDevice(deviceJson)
    }
  }

  private fun notifyObservers(
      inputDeviceToActivate: AudioDeviceInfo?,
      outputDeviceToActivate: AudioDeviceInfo?,
  ) {
    if (inputDeviceToActivate != null || outputDeviceToActivate != null) {
      val deviceJson = buildDeviceJson(inputDeviceToActivate, outputDeviceToActivate)
      log("[BThandling] deviceJson:$deviceJson")
      for (observer in observers) {
        observer.onChangeAudioDevice(deviceJson)
      }
    }
  }

  private val wiredHeadsetListener: (Boolean) -> Unit = { enabled ->
    onWiredHeadsetStateChanged(enabled)
  }
  /**
   * This must be declared after wiredHeadsetListener, because object properties initialize in
   * declaration order and the receiver would otherwise get a null listener.
   */
  private val headsetReceiver = HeadsetPlugReceiver(wiredHeadsetListener)

  private val bluetoothStateListener: (Boolean, AudioEvent) -> Unit = { enabled, event ->
    onBluetoothStateChanged(enabled, event)
  }

  /**
   * BT_SERVICE only updates filterEnabled. Switching the service on triggers no scan, while
   * switching it off rescans with every Bluetooth device filtered out. BT_DEVICE events rescan,
   * with enabled treated as connected.
   */
  private fun onBluetoothStateChanged(
      enabled: Boolean,
      event: AudioEvent,
  ): Unit {
    log("[BThandling] onChangeBluetoothState ")

    if (event == AudioEvent.BT_SERVICE) {
      filterEnabled = enabled
    }
    if (event != AudioEvent.BT_SERVICE || !enabled) {
      selectDevices(enabled, event)
    }

    return Unit
  }

  /**
   * Plugging in turns speakerphone off before the rescan. Unplugging leaves speakerphone as it is
   * and rescans with wired devices filtered out.
   */
  private fun onWiredHeadsetStateChanged(enabled: Boolean): Unit {
    log("[BThandling] onChangeWiredHeadsetState (enabled:$enabled) ")

    if (enabled) {
      audioManagerFacade?.isSpeakerphoneOn = false
    }
    selectDevices(enabled, AudioEvent.WIRED_DEVICE)

    return Unit
  }

  /**
   * Example: with no connect, candidates SCO id 7 and mic id 2, and active input id 7, the SCO
   * candidate equals the active one. Null is returned, meaning no change.
   */
  private fun pickDevice(
      connectionTriggered: Boolean,
      newDevice: AudioDeviceInfo?,
      devices: List<AudioDeviceInfo>,
      activeDeviceId: Int,
  ): AudioDeviceInfo? {
    val candidate = if (connectionTriggered) newDevice else devices.firstOrNull()
    return candidate.takeIf { it?.id != activeDeviceId }
  }

  private fun log(logText: String) {
  }

  /**
   * -1 while nothing has been chosen; pickDevice compares candidates against this value.
   */
  val inputDeviceId: Int
    get() = inputDevice?.id ?: -1

  val outputDeviceId: Int
    get() = outputDevice?.id ?: -1

  /**
   * Storing the facade runs an INITIALIZED scan at once; passing null makes that scan return
   * immediately.
   */
  fun setFacade(value: AudioManagerFacade?) {
    audioManagerFacade = value
    selectDevices(false, AudioEvent.INITIALIZED)
  }

  /**
   * This must run before the first observer is added, since monitoring needs the context and the
   * Bluetooth monitor created here.
   */
  fun init(context: Context?) {
    this.context = context
    if (context != null) {
      this.bluetoothController = BluetoothStateMonitor(context, bluetoothStateListener)
    }
  }

  /**
   * Turning the speaker on stops SCO first, then moves output to the speaker and input to the
   * built-in mic, unless the speaker is already the output; this bypasses pickDevice. Turning it
   * off rescans with TOGGLE_SPEAKER, which falls back through the normal priority order.
   */
  fun toggleSpeaker() {
    val facade = audioManagerFacade ?: return
    if (!facade.isSpeakerphoneOn) {
      facade.stopBluetoothSco()
    }
    facade.toggleSpeakerphone()
    if (facade.isSpeakerphoneOn) {
      if (speakerDevice == null || (outputDeviceId != speakerDevice?.id)) {
        outputDevice = speakerDevice
        inputDevice = micDevice
        notifyObservers(inputDevice, outputDevice)
      }
    } else {
      selectDevices(false, AudioEvent.TOGGLE_SPEAKER)
    }
  }

  /**
   * Monitoring starts before the observer is added, so the startup scan notifies nobody. With
   * forceNotifyIfBuiltInSpeakerIsOn, the new observer gets the current pair only when the output
   * is the built-in speaker.
   */
  fun addObserver(
      observer: AudioDeviceObserver,
      forceNotifyIfBuiltInSpeakerIsOn: Boolean = false,
  ) {
    if (observers.isEmpty()) {
      startMonitoring()
    }
    if (forceNotifyIfBuiltInSpeakerIsOn && outputDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
      notifyObserver(observer, inputDevice, outputDevice)
    }
    observers.add(observer)
  }

  /**
   * From Android S on, this returns false without asking TelephonyManager. Below that, ringing,
   * off-hook and any unrecognised state count as in a call, while a missing context counts as not
   * in a call.
   */
  fun isInCall(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return false
    val telephonyManager =
        context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return false
    return when (telephonyManager.callState) {
      TelephonyManager.CALL_STATE_IDLE -> {
        Logger.log("CALL_STATE_IDLE")
        false // Not in a call
      }
      TelephonyManager.CALL_STATE_RINGING -> {
        Logger.log("CALL_STATE_RINGING")
        true // A call is ringing (incoming call)
      }
      TelephonyManager.CALL_STATE_OFFHOOK -> {
        Logger.log("CALL_STATE_OFFHOOK")
        true // Either in a call, making a call, or on hold
      }
      else -> {
        true
      }
    }
  }

  fun removeObserver(observer: AudioDeviceObserver) {
    observers.remove(observer)
    if (observers.isEmpty()) {
      stopMonitoring()
    }
  }

  private fun startMonitoring() {
    microphoneLost = false
    selectDevices( // Needed for the initial startup
        connectionTriggered = false,
        event = AudioEvent.INITIALIZED,
    )

    val currOutputDevice = outputDevice
    // The scan above could not start SCO because no observer was registered yet, so SCO is started
    // here when the chosen output is SCO.
    if (currOutputDevice != null && currOutputDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
      log("[BThandling] audioManagerFacade?.startBluetoothSco() OnstartObserving ")
      audioManagerFacade?.startBluetoothSco()
    }

    context?.registerReceiver(headsetReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))
    bluetoothController?.register()
    context?.let { audioFocusHelper.requestFocus(it) }
  }

  /**
   * Releases focus and both listeners, then stops SCO unless the microphone was lost.
   */
  private fun stopMonitoring() {
    context?.let { audioFocusHelper.abandonFocus(it) }
    context?.unregisterReceiver(headsetReceiver)
    bluetoothController?.unregister()

    if (!microphoneLost) {
      audioManagerFacade?.stopBluetoothSco()
    }
  }

  // It will monitor audio focus loss and notify to app
  private var audioFocusHelper = AudioFocusHelper {
    // Fires only on AUDIOFOCUS_LOSS_TRANSIENT, as AudioFocusHelper filters focus changes.
    notifyMicrophoneLost()
    return@AudioFocusHelper Unit
  }
}

// endregion
