// Stand-in for the game-controller input library's controller list (outside code this repository
// does not have): the gamepads and joysticks among Android's input devices, each with its buttons'
// states, which GameControllerManager updates from their key and motion events.
package gamepad.controller

import android.content.Context
import android.hardware.BatteryState
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice

object ControllerHub : InputManager.InputDeviceListener {
    interface ConnectionListener {
        fun didConnect(controller: Controller)
        fun didDisconnect(controller: Controller)
    }

    class ButtonState {
        var value = 0f
            private set
        private var listener: ((ButtonState, Float, Boolean) -> Unit)? = null

        fun setListener(listener: (ButtonState, Float, Boolean) -> Unit) {
            this.listener = listener
        }

        internal fun update(newValue: Float) {
            if (newValue != value) {
                value = newValue
                listener?.invoke(this, newValue, newValue >= 0.5f)
            }
        }
    }

    class ButtonMapping {
        val buttons: Map<String, ButtonState> =
            GameControllerManager.BUTTON_NAMES.associateWith { ButtonState() }
    }

    class Controller(device: InputDevice) {
        val deviceId = device.id
        val name: String = device.name
        val productName = "%04x:%04x".format(device.vendorId, device.productId)
        val isWireless = device.batteryState.isPresent
        val isCharging = device.batteryState.status == BatteryState.STATUS_CHARGING
        val buttonMapping = ButtonMapping()

        override fun toString() = "Controller($name)"
    }

    private val listeners = mutableListOf<ConnectionListener>()
    private val controllers = linkedMapOf<Int, Controller>()
    private var inputManager: InputManager? = null

    /** Starts following Android's input devices (GameControllerManager.register does this). */
    internal fun start(context: Context) {
        val manager = context.getSystemService(InputManager::class.java)
        if (manager !== inputManager) {
            inputManager = manager
            manager?.registerInputDeviceListener(this, Handler(Looper.getMainLooper()))
        }
        val ids = InputDevice.getDeviceIds().toList()
        controllers.keys.filter { it !in ids }.forEach { onInputDeviceRemoved(it) }
        ids.forEach { onInputDeviceAdded(it) }
    }

    fun addConnectionListener(listener: ConnectionListener) {
        listeners.add(listener)
    }

    fun removeConnectionListener(listener: ConnectionListener) {
        listeners.remove(listener)
    }

    fun getConnectedControllers(): List<Controller> = controllers.values.toList()

    internal fun controllerFor(deviceId: Int): Controller? =
        controllers[deviceId] ?: InputDevice.getDevice(deviceId)?.let { add(it) }

    private fun isController(device: InputDevice) =
        device.supportsSource(InputDevice.SOURCE_GAMEPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK)

    private fun add(device: InputDevice): Controller? {
        if (!isController(device)) return null
        controllers[device.id]?.let { return it }
        val controller = Controller(device)
        controllers[device.id] = controller
        listeners.toList().forEach { it.didConnect(controller) }
        return controller
    }

    override fun onInputDeviceAdded(deviceId: Int) {
        InputDevice.getDevice(deviceId)?.let { add(it) }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        controllers.remove(deviceId)?.let { controller ->
            listeners.toList().forEach { it.didDisconnect(controller) }
        }
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        onInputDeviceRemoved(deviceId)
        onInputDeviceAdded(deviceId)
    }
}
