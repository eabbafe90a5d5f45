package protocol

import core.ConnectParams
import core.SendRequest

/**
 * Transport to the keyless device. Every outcome is reported to the [CommandProtocolListener].
 */
interface CommandProtocol {
    fun setListener(listener: CommandProtocolListener)
    fun connect(params: ConnectParams)
    fun send(request: SendRequest)
    fun close()
}
