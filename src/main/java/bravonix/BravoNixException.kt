package bravonix

enum class BravoNixErrorCode {
    INVALID_SEQUENCE,
    NETWORK,
}

class BravoNixException(val code: BravoNixErrorCode, message: String) : Exception("$code: $message")
