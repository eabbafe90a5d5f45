/*
 * Callbacks through which a CommandProtocol reports connection events, errors and received bytes,
 * each one passing along the protocol that raised it.
 */
package protocol

import com.selralin.keyless.Error

interface CommandProtocolListener {
    fun onConnected(protocol: CommandProtocol)
    fun onDisconnected(protocol: CommandProtocol)
    fun onConnectionLost(protocol: CommandProtocol, error: Error)
    fun onProtocolError(protocol: CommandProtocol, error: Error)
    fun onDataReceived(protocol: CommandProtocol, dataReceived: ByteArray)
}
