package app.audio

/**
 * Only BT_DEVICE and WIRED_DEVICE match device types and wait for devices to appear.
 */
enum class AudioEvent {
    INITIALIZED,
    BT_SERVICE,       // Bluetooth hardware enabled or disabled
    BT_DEVICE,     // Bluetooth device connected or disconnected
    WIRED_DEVICE,     // Wired headset/headphones connected or disconnected
    TOGGLE_SPEAKER,   // Built-in speaker toggled via AudioManagerFacade
}
