package bravonix

/** The debug mock socket, which this build does not have: it is never on. */
object MockWebSocketConfig {
    fun isEnabled(): Boolean = false
}
