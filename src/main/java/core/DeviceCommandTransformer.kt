/*
 * Builds the byte frame sent to the keyless device from a set of operations, and logs it as hex.
 */
package core

import com.selralin.keyless.Error

interface DeviceCommandTransformer {
    fun transform(operations: Set<Operation>): ByteArray
}

/**
 * Frame = `[count] + code…`, the operations sorted by ordinal. An empty set throws [Error].
 */
class DefaultDeviceCommandTransformer(private val log: Logger) : DeviceCommandTransformer {

    override fun transform(operations: Set<Operation>): ByteArray {
        if (operations.isEmpty()) throw Error("No operations to send")

        val codes = operations.sortedBy { it.ordinal }.map { it.code }
        // Example: {UNLOCK, LOCK} sorts to LOCK, UNLOCK, which gives the frame 02 01 02.
        val frame = byteArrayOf(codes.size.toByte()) + codes.toByteArray()

        log.info("Command frame: ${frame.joinToString(" ") { String.format("%02X", it) }}")
        return frame
    }
}
