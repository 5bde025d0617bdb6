package bravonix

/** The outcome of a push-cluster connection request as JavaScript gets it. */
data class ConnectResult(val success: Boolean, val code: String?, val message: String?)
