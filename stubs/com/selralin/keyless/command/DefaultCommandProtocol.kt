// STAND-IN: a simulated keyless lock that replaces the BLE device (service 430F2EA3-…, firmware 906EE7E0-…).
// connect answers onConnected (blank token or UUIDs: onConnectionLost). Every send gets exactly one answer,
// computed from the request frame and the token given at connect: [0x00] when the request token equals the
// connect token and the frame is a valid command frame, else an error status byte ([0x01] wrong token,
// [0x02] bad frame); onProtocolError when not connected. close answers onDisconnected when connected.
// Callbacks are synchronous. A real implementation would scan for the service UUID, connect GATT and
// write the frame to the firmware characteristic; here the context is unused.
package com.selralin.keyless.command

import android.content.Context
import com.selralin.keyless.Error
import core.ConnectParams
import core.Logger
import core.Operation
import core.SendRequest
import protocol.CommandProtocol
import protocol.CommandProtocolListener

class DefaultCommandProtocol(
    @Suppress("unused") private val context: Context,
    private val log: Logger
) : CommandProtocol {

    private var protocolListener: CommandProtocolListener? = null

    /** The token given at connect; null while not connected. */
    private var connectedToken: ByteArray? = null

    override fun setListener(listener: CommandProtocolListener) {
        protocolListener = listener
    }

    override fun connect(params: ConnectParams) {
        if (params.token.isEmpty() || params.serviceUuid.isBlank() || params.firmwareUuid.isBlank()) {
            log.error("Simulated keyless device: missing token or UUID")
            connectedToken = null
            protocolListener?.onConnectionLost(this, Error("Missing keyless token or device UUID"))
            return
        }
        connectedToken = params.token.copyOf()
        log.info("Simulated keyless device: connected")
        protocolListener?.onConnected(this)
    }

    override fun send(request: SendRequest) {
        val token = connectedToken
        if (token == null) {
            protocolListener?.onProtocolError(this, Error("Simulated keyless device: not connected"))
            return
        }
        val status = when {
            !request.token.value().contentEquals(token) -> STATUS_INVALID_TOKEN
            !isCommandFrame(request.data) -> STATUS_INVALID_COMMAND
            else -> STATUS_SUCCESS
        }
        log.info("Simulated keyless device: answering status $status")
        protocolListener?.onDataReceived(this, byteArrayOf(status))
    }

    override fun close() {
        val wasConnected = connectedToken != null
        connectedToken = null
        if (wasConnected) {
            log.info("Simulated keyless device: disconnected")
            protocolListener?.onDisconnected(this)
        }
    }

    /** A command frame is `[count] + count known operation codes`. */
    private fun isCommandFrame(frame: ByteArray): Boolean {
        if (frame.isEmpty()) return false
        val count = frame[0].toInt()
        val knownCodes = Operation.values().map { it.code }
        return count >= 1 && frame.size == count + 1 && frame.drop(1).all { it in knownCodes }
    }

    private companion object {
        const val STATUS_SUCCESS: Byte = 0x00
        const val STATUS_INVALID_TOKEN: Byte = 0x01
        const val STATUS_INVALID_COMMAND: Byte = 0x02
    }
}
