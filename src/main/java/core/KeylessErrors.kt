package core

import com.selralin.keyless.Error

/**
 * The keyless token is blank or is not valid Base64.
 */
class InvalidToken(exception: Exception? = null) : Error("Invalid keyless token", exception)

/**
 * The keyless device answered with a non-success [status] byte.
 */
class DeviceError(val status: Int) : Error("Keyless device error, status $status")
