/*
 * Bridges game controller input into a React Native module that drives focus navigation and
 * reports controller activity to JS. Construction publishes the instance, registers button
 * listeners on controllers already connected and subscribes to connect and disconnect callbacks.
 * Each button listener turns analog values into press and release edges through isPressed. While
 * focusEnabled, those edges move focus through FocusNavigator and start or stop DirectionRepeater,
 * and buttons on the allow list are also sent to JS. Every outgoing event goes out under one event
 * name, is told apart by its "type" field, and is sent only while JS listeners are counted.
 * Whether focus is highlighted depends on hasController && focusEnabled and is applied on the main
 * thread.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.module.annotations.ReactModule
import gamepad.controller.ControllerHub
import gamepad.controller.GameControllerManager
import focus.input.SoundManager

/**
 * Also a ConnectionListener, so controller connects and disconnects arrive in didConnect and
 * didDisconnect.
 */
@ReactModule(name = PSMFocusManager.NAME)
class PSMFocusManager(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext),
  ControllerHub.ConnectionListener {
  /**
   * A snapshot that ControllerHub.getConnectedControllers replaces whole at init, connect and
   * disconnect; hasController is derived from it.
   */
  private var controllers: List<ControllerHub.Controller> = listOf()
  /**
   * Holds only buttons that are currently down. Releasing a button removes its entry instead of
   * storing false, so an absent key means released.
   */
  private val isPressed = mutableMapOf<String, Boolean>()

  /**
   * Gates logDebug; while false, message lambdas are never evaluated.
   */
  private var loggingEnabled = false
  /**
   * Set true by every addListener and false only when removeListeners brings the count to zero or
   * below. All outgoing events check it.
   */
  private var hasListeners = false
  private var listenerCount = 0

  // Handler for work that must run on the main thread
  private val mainThreadHandler = Handler(Looper.getMainLooper())

  /**
   * Gates button-driven navigation. Together with hasController it decides the highlight and
   * whether requestFocus and recoverFocus are flagged as ignored.
   */
  var focusEnabled = false
  var accessibilityEnabled = false

  /**
   * Button ids whose press and release go to JS. Absent ids count as false, and the whole map is
   * replaced by updateButtonEventAllowList.
   */
  private val buttonEventAllowList = mutableMapOf<String, Boolean>()

  /**
   * shared is set before anything else, so getInstance works during the later steps. Preconnected
   * controllers are read before the listener is added, and observeConnectionEvents skips
   * controllers already in the snapshot, so a controller reported both ways gets one set of button
   * listeners.
   */
  init {
    logDebug { "init" }
    shared = this
    GameControllerManager.register(reactApplicationContext)
    registerPreconnectedControllers()
    startObservers()
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * For example, ("DPAD_UP", true) gives type buttonPressEvent, subType "onPress" and buttonId
   * "DPAD_UP".
   */
  private fun buildButtonPressEvent(buttonId: String, isPress: Boolean): Map<String, String> {
    return mapOf(
      "type" to buttonPressEvent,
      "subType" to (if (isPress) "onPress" else "onRelease"),
      "buttonId" to buttonId
    )
  }

  /**
   * Builds one info map per controller in list order. hasController reads the field, not this
   * parameter; the only caller passes that same field.
   */
  private fun buildControllerConnectionStatusEvent(controllers: List<ControllerHub.Controller>): Map<String, Any> {
    val controllersInfo: MutableList<Map<String, Any>> = mutableListOf()
    for (controller in controllers) {
      val controllerInfo = mapOf(
        "vendor" to controller.name,
        "type" to controller.productName,
        "hasPSShapes" to controller.isWireless,
        "directlyAttached" to controller.isCharging
      )
      controllersInfo.add(controllerInfo)
    }
    return mapOf(
      "type" to controllerConnectionStatusEvent,
      "hasController" to hasController,
      "connectedControllers" to controllersInfo
    )
  }

  private fun buildFocusEvent(focusPath: String): Map<String, Any> {
    return mapOf(
      "type" to focusEvent,
      "focusPath" to focusPath
    )
  }

  /**
   * Only the connection listener is removed here; the button listeners set on controllers are not
   * cleared.
   */
  private fun cancelActivity() {
    logDebug { "cancelActivity" }
    ControllerHub.removeConnectionListener(this)
  }

  /**
   * The D-pad and the left stick give the same four directions. Any other button returns null, so
   * it neither moves focus nor feeds the repeater.
   */
  private fun getSearchDirectionFromButton(pressedButton: String): FocusNavigator.Direction? {
    return when(pressedButton) {
      "DPAD_UP", "LEFT_STICK_UP" -> FocusNavigator.Direction.up
      "DPAD_DOWN", "LEFT_STICK_DOWN" -> FocusNavigator.Direction.down
      "DPAD_LEFT", "LEFT_STICK_LEFT" -> FocusNavigator.Direction.left
      "DPAD_RIGHT", "LEFT_STICK_RIGHT" -> FocusNavigator.Direction.right
      else -> null
    }
  }

  /**
   * A press moves focus once right away. Both press and release go to DirectionRepeater, so
   * holding starts auto-repeat and letting go stops it. The allow-list check does not depend on
   * focusEnabled, so JS still gets button events while navigation is off.
   */
  private fun handleButtonOnPressEvents(pressedButton: String, isPress: Boolean) {
    logDebug { "handleButtonOnPressEvents $pressedButton $isPress" }

    if (focusEnabled) {
      val direction = getSearchDirectionFromButton(pressedButton)

      if (isPress) {
        if (pressedButton == "A_OR_CROSS") {
          FocusNavigator.blurCurrentView()
        } else if (pressedButton == "B_OR_CIRCLE") {
          FocusNavigator.focusCurrentView()
        }

        if (direction != null) {
          // The move is posted to the main looper. DirectionRepeater also posts to the main
          // looper, so immediate and repeated moves run in order on one thread.
          mainThreadHandler.post {
            FocusNavigator.moveFocus(direction)
          }
        }
      }

      if (direction != null) {
        DirectionRepeater.updateDirection(direction, isPress)
      }
    }

    if (buttonEventAllowList.getOrDefault(pressedButton, false)) {
      sendButtonPressEvent(pressedButton, isPress)
    }
  }

  /**
   * Mirrors paramsToWriteableMap and recurses with it for nested lists and maps. Elements of any
   * other type, such as Long or null, are dropped without error.
   */
  private fun listToWriteableArray(list: List<*>): WritableArray {
    val array = WritableNativeArray()
    for (element in list) {
      when (element) {
        is Int -> array.pushInt(element)
        is Float -> array.pushDouble(element.toDouble())
        is Double -> array.pushDouble(element)
        is String -> array.pushString(element)
        is Boolean -> array.pushBoolean(element)
        is List<*> -> array.pushArray(listToWriteableArray(element))
        is Map<*, *> -> {
          @Suppress("UNCHECKED_CAST")
          val nestedMap = element as Map<String, Any>
          array.pushMap(paramsToWriteableMap(nestedMap))
        }
      }
    }
    return array
  }

  /**
   * Because the function is inline, no lambda object is created, and the message string is built
   * only when logging is on.
   */
  private inline fun logDebug(msgClosure: () -> String) {
    if (loggingEnabled) {
      Log.d(NAME, msgClosure())
    }
  }

  /**
   * The duplicate check uses the old snapshot. After the refresh, only the new controller gets
   * button listeners. The refresh comes before the status event and the highlight update, so both
   * see the new controller.
   */
  private fun observeConnectionEvents(controller: ControllerHub.Controller) {
    logDebug { "observeConnectionEvents $controller" }
    if (controllers.contains(controller)) {
      return // Controller is already registered.
    }
    controllers = ControllerHub.getConnectedControllers()
    registerButtonPressEvents(controller)
    sendControllerConnectionStatusEvent()
    updateFocusHighlightSettings()
  }

  /**
   * After the refresh, the status event lists the remaining controllers, and the highlight turns
   * off if the list is now empty.
   */
  private fun observeDisconnectionEvents(controller: ControllerHub.Controller) {
    logDebug { "observeDisconnectionEvents $controller" }
    controllers = ControllerHub.getConnectedControllers()
    sendControllerConnectionStatusEvent()
    updateFocusHighlightSettings()
  }

  /**
   * Values of unsupported types, including Long and null, are skipped, so the key is missing from
   * the result.
   */
  private fun paramsToWriteableMap(params: Map<String, Any>): WritableMap {
    val map = WritableNativeMap()

    for ((key, value) in params) {
      when (value) {
        is Int -> map.putInt(key, value)
        is Float -> map.putDouble(key, value.toDouble())
        is Double -> map.putDouble(key, value)
        is String -> map.putString(key, value)
        is Boolean -> map.putBoolean(key, value)
        is List<*> -> map.putArray(key, listToWriteableArray(value))
        is Map<*, *> -> {
          @Suppress("UNCHECKED_CAST")
          val nestedMap = value as Map<String, Any>
          map.putMap(key, paramsToWriteableMap(nestedMap))
        }
      }
    }

    return map
  }

  /**
   * isPressed is keyed by buttonId alone, not by controller.
   */
  private fun registerButtonPressEvents(gameController: ControllerHub.Controller) {
    for ((buttonId, state) in gameController.buttonMapping.buttons) {
      state.setListener { _, value, _ ->
        val newIsPressed = value >= 0.5f
        if (isPressed.getOrDefault(buttonId, false)) {
          if (!newIsPressed) {
            logDebug { "isPressed[$buttonId] = false" }
            isPressed.remove(buttonId)
            handleButtonOnPressEvents(buttonId, false)
          } else {
            logDebug { "already pressed $buttonId" }
          }
          // Further updates while the button stays pressed are ignored.
        } else if (newIsPressed) {
          // isPressed is false and newIsPressed is true - button pressed
          logDebug { "isPressed[$buttonId] = true" }
          isPressed[buttonId] = true
          handleButtonOnPressEvents(buttonId, true)
        } else {
          // We ignore key up events if isPressed is false
        }
      }
    }
  }

  /**
   * Called only from init, before startObservers adds the connection listener.
   */
  private fun registerPreconnectedControllers() {
    logDebug { "registerPreconnectedControllers" }
    controllers = ControllerHub.getConnectedControllers()
    for (controller in controllers) {
      registerButtonPressEvents(controller)
    }
    updateFocusHighlightSettings()
  }

  private fun sendButtonPressEvent(buttonId: String, isPress: Boolean) {
    logDebug { "sendButtonPressEvent $buttonId press $isPress" }
    // Send event only when React Native listeners are active.
    if (hasListeners) {
      val params = buildButtonPressEvent(buttonId, isPress)
      sendEvent(params)
    }
  }

  private fun sendControllerConnectionStatusEvent() {
    logDebug { "sendControllerConnectionStatusEvent" }
    // Send event only when React Native listeners are active.
    if (hasListeners) {
      sendEvent(buildControllerConnectionStatusEvent(controllers))
    }
  }

  /**
   * Every event goes out under psmControllerEvent, and JS tells them apart by the "type" entry.
   * The map is converted only at emit time.
   */
  private fun sendEvent(params: Map<String, Any>) {
    logDebug { "sendEvent $psmControllerEvent, $params" }
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(psmControllerEvent, paramsToWriteableMap(params))
  }

  private fun startObservers() {
    logDebug { "startObservers" }
    ControllerHub.addConnectionListener(this)
  }

  /**
   * Sends the current connection status at once, so each new JS subscriber learns which
   * controllers are present; every addListener call sends it again.
   */
  private fun startObserving() {
    hasListeners = true
    sendControllerConnectionStatusEvent()
  }

  private fun stopObserving() {
    hasListeners = false
  }

  override fun didConnect(controller: ControllerHub.Controller) {
    observeConnectionEvents(controller)
  }

  override fun didDisconnect(controller: ControllerHub.Controller) {
    observeDisconnectionEvents(controller)
  }

  /**
   * Unhooks the connection listener before the base class tears the module down.
   */
  override fun invalidate() {
    cancelActivity()
    super.invalidate()
  }

  /**
   * eventName is ignored; each call adds one to the count no matter which event is meant.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    logDebug { "addListener" }
    listenerCount += 1
    startObserving()
  }

  @ReactMethod
  fun autoRepeatRespectsParentBounds(value: Boolean) {
    logDebug { "autoRepeatRespectsParentBounds $value" }
    DirectionRepeater.respectsParentBounds = value
  }

  @ReactMethod
  fun clearFocus() {
    FocusNavigator.clearFocus()
  }

  /**
   * Unlike hideFocus, this leaves the current highlight setting as it is.
   */
  @ReactMethod
  fun disableFocus() {
    logDebug { "disableFocus" }
    focusEnabled = false
  }

  @ReactMethod
  fun enableFocus() {
    logDebug { "enableFocus" }
    focusEnabled = true
    updateFocusHighlightSettings()
  }

  @ReactMethod
  fun hideFocus() {
    logDebug { "hideFocus" }
    focusEnabled = false
    updateFocusHighlightSettings()
  }

  @ReactMethod
  fun playSound(key: String) {
    SoundManager.play(key)
  }

  /**
   * The call is made even when it should be ignored; the flag tells FocusNavigator to ignore it.
   */
  @ReactMethod
  fun recoverFocus(string: String?) {
    val ignoreRequest = !hasController || !focusEnabled
    FocusNavigator.requestFocusIfNone(string, ignoreRequest)
  }

  /**
   * hasListeners stays true while the running total is above zero.
   */
  @ReactMethod
  fun removeListeners(count: Int) {
    logDebug { "removeListeners" }
    listenerCount -= count
    if (listenerCount <= 0) {
      stopObserving()
    }
  }

  /**
   * Requests that come from touch are always flagged as ignored.
   */
  @ReactMethod
  fun requestFocus(string: String?, fromTouch: Boolean) {
    val ignoreRequest = fromTouch || !hasController || !focusEnabled
    FocusNavigator.requestFocus(string, ignoreRequest)
  }

  /**
   * After the reset, the next sample at 0.5 or above counts as a fresh press, and a release of a
   * button that was held is ignored because its entry is gone.
   */
  fun resetPressedState() {
    logDebug { "resetPressedState" }
    DirectionRepeater.reset()
    isPressed.clear()
  }

  /**
   * Not exposed to JS; it sends a focusEvent carrying the path only while listeners are active.
   */
  fun sendFocusEvent(focusPath: String) {
    logDebug { "sendFocusEvent $focusPath" }
    // Only send this event when React Native listeners are active.
    if (hasListeners) {
      val params = buildFocusEvent(focusPath)
      sendEvent(params)
    }
  }

  /**
   * Resolves with a one-element array holding psmControllerEvent.
   */
  @ReactMethod
  fun supportedEvents(promise: Promise) {
    promise.resolve(Arguments.fromList(listOf(psmControllerEvent)))
  }

  @ReactMethod
  fun updateAccessibilityEnabled(value: Boolean) {
    accessibilityEnabled = value
  }

  @ReactMethod
  fun updateActiveContainer(value: String) {
    FocusNavigator.setInitialFocus(value)
  }

  /**
   * Each element is turned into its key with toString, and duplicates collapse into one entry. For
   * example, ["A_OR_CROSS"] leaves only A_OR_CROSS allowed.
   */
  @ReactMethod
  fun updateButtonEventAllowList(strings: ReadableArray) {
    // Mark each id in strings as allowed in buttonEventAllowList
    this.buttonEventAllowList.clear()
    for (button in strings.toArrayList()) {
      val key = button.toString()
      this.buttonEventAllowList[key] = true
    }
  }

  @ReactMethod
  fun updateFocusHighlightAnimated(animated: Boolean) {
    FocusHighlightManager.setHighlightAllowed(animated)
  }

  /**
   * hasController and focusEnabled are read when the runnable runs on the main thread, not when it
   * is posted.
   */
  fun updateFocusHighlightSettings() {
    mainThreadHandler.post {
      FocusHighlightManager.setHighlightEnabled(hasController && focusEnabled)
    }
  }

  /**
   * Colors are copied on the calling thread before the post, so the ReadableArray is not touched
   * on the main thread.
   */
  @ReactMethod
  fun updateHighlightStyle(colors: ReadableArray) {
    val intArray = Array(colors.size()) { 0 }
    for (index in 0 until colors.size()) {
      intArray[index] = colors.getInt(index)
    }
    mainThreadHandler.post {
      FocusHighlightManager.setColors(intArray)
    }
  }

  @ReactMethod
  fun updateRemoteEnabled(value: Boolean) {
    GameControllerManager.setEnabled(value)
  }

  @ReactMethod
  fun updateSoundConfig(enabled: Boolean, soundConfig: ReadableMap?, focusMoved: String) {
    SoundManager.setEnabled(enabled)
    SoundManager.loadSounds(reactApplicationContext, soundConfig)
    SoundManager.setPendingKey(focusMoved)
  }

  // Repeats focus moves in the most recently pressed direction while it is held.
  object DirectionRepeater {
    /**
     * Held directions in press order, each at most once; the last one is the one that repeats.
     */
    private val pressedDirections = mutableListOf<FocusNavigator.Direction>()
    private var pendingRepeat: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    var respectsParentBounds = false

    /**
     * Example: up pressed gives [up] and schedules up. Right pressed gives [up, right], so up is
     * cancelled and right is scheduled. Right released gives [up], so up restarts after the full
     * delay. Up released gives [], so repeating is cancelled. Changes that leave the last entry
     * the same do nothing.
     */
    fun updateDirection(direction: FocusNavigator.Direction, isPressed: Boolean) {
      val prevDirection = pressedDirections.lastOrNull()

      if (isPressed) {
        if (!pressedDirections.contains(direction)) {
          pressedDirections.add(direction)
        }
      } else {
        pressedDirections.remove(direction)
      }

      val currentDirection = pressedDirections.lastOrNull()
      if (currentDirection == prevDirection) return

      cancelRepeat()
      if (currentDirection != null) {
        scheduleRepeat(currentDirection)
      }
    }

    fun reset() {
      pressedDirections.clear()
      cancelRepeat()
    }

    /**
     * The first repeat fires after autoRepeatDelay, 0.3 × 1000 = 300 ms, and each later one after
     * 0.1 × 1000 = 100 ms.
     */
    private fun scheduleRepeat(direction: FocusNavigator.Direction) {
      pendingRepeat = Runnable {
        repeatStep(direction, autoRepeatInterval * 1000F)
      }
      handler.postDelayed(pendingRepeat!!, (autoRepeatDelay * 1000).toLong())
    }

    /**
     * Posts the same runnable again, so removeCallbacks in cancelRepeat stops the chain. Once
     * pendingRepeat is null, a step that is already running does not post again.
     */
    private fun repeatStep(direction: FocusNavigator.Direction, ms: Float) {
      FocusNavigator.moveFocus(direction, respectsParentBounds)
      pendingRepeat?.let {
        handler.postDelayed(it, ms.toLong())
      }
    }

    private fun cancelRepeat() {
      pendingRepeat?.let {
        handler.removeCallbacks(it)
      }
      pendingRepeat = null
    }
  }

  companion object {
    const val NAME = "PSMFocusManager"

    /**
     * Both values are in seconds and are multiplied by 1000 where they are scheduled.
     */
    const val autoRepeatDelay = 0.3f
    const val autoRepeatInterval = 0.1f

    const val buttonPressEvent = "buttonPressEvent"
    const val controllerConnectionStatusEvent = "controllerConnectionStatusEvent"
    const val focusEvent = "focusEvent"
    const val psmControllerEvent = "PSMControllerEvent"

    /**
     * Holds the most recently constructed instance; getInstance returns null before the first one
     * is built.
     */
    private var shared: PSMFocusManager? = null

    fun getInstance(): PSMFocusManager? = shared
  }

  /**
   * Computed again on every read from the current snapshot.
   */
  val hasController: Boolean
    get() {
      return controllers.isNotEmpty()
    }
}
