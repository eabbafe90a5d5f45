package common.error

/**
 * A failed backend call: code is the backend's error code ("500" for I/O and server failures,
 * "1001" for a body that could not be read).
 */
class ApiException(val code: String, message: String = "") : Exception(message)
