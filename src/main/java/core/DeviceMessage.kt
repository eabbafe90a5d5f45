package core

import com.selralin.keyless.Error

/**
 * The device's answer: [status] 0 is success, any other value is an error code.
 */
class DeviceMessage(val status: Int) {
    fun isSuccess(): Boolean = status == STATUS_SUCCESS

    fun error(): Error = DeviceError(status)

    companion object {
        const val STATUS_SUCCESS = 0
    }
}

interface DeviceToAppMessageTransformer {
    fun transform(dataReceived: ByteArray): DeviceMessage
}

/**
 * Reads the status from the first byte. Empty data throws [Error].
 */
class DefaultDeviceToAppMessageTransformer : DeviceToAppMessageTransformer {

    override fun transform(dataReceived: ByteArray): DeviceMessage {
        if (dataReceived.isEmpty()) throw Error("Empty response from keyless device")
        return DeviceMessage(dataReceived[0].toInt() and 0xFF)
    }
}
