/*
 * Drives a keyless device through a CommandProtocol and reports results to a listener and to
 * callbacks for each send. connect turns the token into ConnectParams and starts the protocol's
 * connect, but the client counts as connected only once the protocol calls onConnected.
 * sendOperations works only while connected: it encodes the operations, records the request as
 * pending and sends it. The next onDataReceived or onProtocolError clears that pending marker and
 * settles the PendingOperations callback, so each send gets at most one outcome. disconnect and
 * the loss callbacks drop any pending request.
 */
package com.selralin.keyless

import core.ConnectParams
import core.DefaultDeviceCommandTransformer
import core.DefaultDeviceToAppMessageTransformer
import core.DefaultKeylessTokenTransformer
import core.DeviceCommandTransformer
import core.DeviceMessage
import core.DeviceToAppMessageTransformer
import core.KeylessClientListener
import core.KeylessTokenTransformer
import core.LogAdapter
import core.Logger
import core.Operation
import core.OperationsCallback
import core.PendingOperations
import core.SendRequest
import protocol.CommandProtocol
import protocol.CommandProtocolListener

import android.content.Context

import com.selralin.keyless.command.DefaultCommandProtocol

/**
 *  Keyless client implementation
 *
 * @property messageTransformer transformer to transform responses from the device to [DeviceMessage] object
 * @property log Custom logger that accepts info and error messages
 */
class KeylessClient(
    private val log: Logger,
    private val tokenTransformer: KeylessTokenTransformer,
    private val commandTransformer: DeviceCommandTransformer,
    private val messageTransformer: DeviceToAppMessageTransformer,
    private val commandProtocol: CommandProtocol
) : CommandProtocolListener {

    /**
     * Builds the default collaborators. Each one gets its own LogAdapter, but all of them wrap the
     * same caller-supplied logger.
     */
    constructor(
        context: Context,
        log: Logger
    ) : this(
        LogAdapter(log),
        DefaultKeylessTokenTransformer(),
        DefaultDeviceCommandTransformer(LogAdapter(log)),
        DefaultDeviceToAppMessageTransformer(),
        DefaultCommandProtocol(context, LogAdapter(log))
    )

    /**
     * Non-null only while a send awaits its reply. Replies and protocol errors that arrive while
     * it is null are ignored.
     */
    private var pendingRequest: SendRequest? = null
    /**
     * Not cleared after a reply; the next sendOperations replaces it.
     */
    private var operationsCallback: OperationsCallback? = null

    var listener: KeylessClientListener? = null
    /**
     * Set only by onConnected. It is cleared by disconnect, onDisconnected and onConnectionLost.
     */
    var isConnected = false
        private set

    /**
     * Singleton objects, so the same instance is thrown each time, with no message or cause.
     */
    sealed class DefaultKeylessClientError : Error() {
        object NotConnected : DefaultKeylessClientError()
        object AlreadyConnected : DefaultKeylessClientError()
        object CommandFailedError : DefaultKeylessClientError()
    }

    companion object {
        private const val deviceServiceUuid = "430F2EA3-C765-4051-9134-A341254CFD00"
        private const val deviceFirmwareUuid = "906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C"
    }

    /**
     * Registers this client for protocol callbacks. The properties declared above are already
     * initialised when this block runs.
     */
    init {
        commandProtocol.setListener(this)
    }

    /**
     * Throws AlreadyConnected only once onConnected has fired. The connection result arrives later
     * through the protocol callbacks.
     */
    fun connect(keylessToken: String) {
        if (isConnected) {
            log.error("A successful connection to the keyless device is active")
            throw DefaultKeylessClientError.AlreadyConnected
        }

        val token = tokenTransformer.transform(keylessToken)
        val params = ConnectParams(
            token.value(), deviceServiceUuid, deviceFirmwareUuid
        )

        log.info("Connecting to keyless device")
        commandProtocol.connect(params)
    }

    /**
     * Clears local state before closing, so the pendingRequest check drops any reply that arrives
     * afterwards.
     */
    fun disconnect() {
        pendingRequest = null
        isConnected = false

        log.info("Closing connection to keyless device")
        commandProtocol.close()
    }

    /**
     * Throws NotConnected until onConnected has fired. A new call replaces any earlier pending
     * request and callback.
     */
    fun sendOperations(operations: Set<Operation>, keylessToken: String) {
        if (!isConnected) {
            log.error("No active connection to keyless device")
            throw DefaultKeylessClientError.NotConnected
        }

        val token = tokenTransformer.transform(keylessToken)
        // The callback is stored before the send, so a reply that arrives at once still finds it.
        operationsCallback = PendingOperations(this, operations)

        val data = commandTransformer.transform(operations)
        val request = SendRequest(data, token)

        pendingRequest = request
        log.info("Sending operations to keyless device")
        commandProtocol.send(request)
    }

    /**
     * Command Protocol delegate
     */
    override fun onConnected(protocol: CommandProtocol) {
        log.info("Successful connection established with keyless device")
        isConnected = true
        listener?.onConnected(this)
    }

    override fun onDisconnected(protocol: CommandProtocol) {
        log.info("Connection terminated successfully with keyless device")
        isConnected = false
        pendingRequest = null
        listener?.onDisconnected(this)
    }

    override fun onConnectionLost(protocol: CommandProtocol, error: Error) {
        log.error("Connection close unexpectedly. Error: $error")
        isConnected = false
        pendingRequest = null
        listener?.onConnectionLost(this, error)
    }

    override fun onProtocolError(protocol: CommandProtocol, error: Error) {
        log.error("Protocol error: $error")

        // A protocol error with no send in progress is only logged.
        if (pendingRequest == null) return
        pendingRequest = null
        operationsCallback?.onError(error)
    }

    override fun onDataReceived(protocol: CommandProtocol, dataReceived: ByteArray) {
        log.info("Data received from keyless device")

        if (pendingRequest == null) return
        // Cleared before handling, so a second reply to the same request is dropped.
        pendingRequest = null
        handleResponse(dataReceived)
    }

    private fun handleResponse(dataReceived: ByteArray) {
        // A reply that cannot be decoded is reported as CommandFailedError, and the original
        // exception is discarded.
        val message = try {
            messageTransformer.transform(dataReceived)
        } catch (exception: Exception) {
            operationsCallback?.onError(DefaultKeylessClientError.CommandFailedError)
            return
        }

        // A decoded reply settles the callback through onSuccess or through onError with the
        // device's own error.
        if (message.isSuccess()) {
            operationsCallback?.onSuccess()
        } else {
            operationsCallback?.onError(message.error())
        }
    }
}
