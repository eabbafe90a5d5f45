/*
 * Tests KeylessClient's connect, send and disconnect rules through a recording listener. appClient
 * builds the client as an app would, over its default protocol, while manualClient combines the
 * default transformers with ManualProtocol, whose replies the test triggers. Each test sets the
 * listener right after building the client. The Recorder turns each callback into a short word in
 * call order and keeps the last operations and error, so assertions compare those lists. Sending
 * before connect throws NotConnected, and connecting twice throws AlreadyConnected.
 */
package com.selralin.keyless

import android.app.Application
import com.selralin.keyless.Error
import com.selralin.keyless.KeylessClient.DefaultKeylessClientError
import core.DefaultDeviceCommandTransformer
import core.DefaultDeviceToAppMessageTransformer
import core.DefaultKeylessTokenTransformer
import core.DeviceError
import core.KeylessClientListener
import core.Logger
import core.Operation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import protocol.CommandProtocol
import protocol.CommandProtocolListener
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeylessClientTest {

    /**
     * Two different Base64 strings. Sending with the token used to connect succeeds on the default
     * device, while a different one fails with a device error.
     */
    private val tokenA = Base64.getEncoder().encodeToString("token-a".toByteArray())
    private val tokenB = Base64.getEncoder().encodeToString("token-b".toByteArray())
    private val unlock = setOf(Operation.UNLOCK)

    private val log = object : Logger {
        override fun info(message: String) = println("I $message")
        override fun error(message: String) = println("E $message")
    }
    /**
     * JUnit builds a new test class instance for every test, so each test starts with an empty
     * Recorder.
     */
    private val recorder = Recorder()

    /** The client an app builds: the simulated device behind the default protocol. */
    private fun appClient() = KeylessClient(RuntimeEnvironment.getApplication(), log).also { it.listener = recorder }

    /** A client over a protocol that answers only when the test says so. */
    private fun manualClient(protocol: ManualProtocol) = KeylessClient(
        log, DefaultKeylessTokenTransformer(), DefaultDeviceCommandTransformer(log),
        DefaultDeviceToAppMessageTransformer(), protocol
    ).also { it.listener = recorder }

    @Test
    fun unlockWithTheConnectTokenSucceeds() {
        // The listener sees "connected" and then "succeeded", and the operations come back
        // unchanged.
        val client = appClient()
        client.connect(tokenA)
        client.sendOperations(unlock, tokenA)

        assertTrue(client.isConnected)
        assertEquals(listOf("connected", "succeeded"), recorder.events)
        assertEquals(unlock, recorder.operations)
    }

    @Test
    fun aDifferentTokenFailsWithTheDeviceError() {
        // A mismatched token reaches the device, which fails the send with status 1 in its
        // DeviceError.
        val client = appClient()
        client.connect(tokenA)
        client.sendOperations(unlock, tokenB)

        assertEquals(listOf("connected", "failed"), recorder.events)
        assertEquals(unlock, recorder.operations)
        assertEquals(1, (recorder.error as DeviceError).status)
    }

    @Test
    fun sendingWhileNotConnectedThrowsNotConnected() {
        val client = appClient()
        // NotConnected is thrown synchronously and is a single shared object (assertSame); the
        // listener is never called.
        val thrown = assertThrows(DefaultKeylessClientError.NotConnected::class.java) {
            client.sendOperations(unlock, tokenA)
        }
        assertSame(DefaultKeylessClientError.NotConnected, thrown)
        assertTrue(recorder.events.isEmpty())
    }

    @Test
    fun connectingTwiceThrowsAlreadyConnected() {
        val client = appClient()
        client.connect(tokenA)
        val thrown = assertThrows(DefaultKeylessClientError.AlreadyConnected::class.java) {
            client.connect(tokenA)
        }
        assertSame(DefaultKeylessClientError.AlreadyConnected, thrown)
    }

    @Test
    fun anUndecodableAnswerGivesCommandFailedError() {
        // An empty reply cannot be decoded, so the send fails with the shared CommandFailedError,
        // and the connection is not reported lost.
        val protocol = ManualProtocol()
        val client = manualClient(protocol)
        client.connect(tokenA)
        client.sendOperations(unlock, tokenA)
        protocol.answer(ByteArray(0))

        assertEquals(listOf("connected", "failed"), recorder.events)
        assertSame(DefaultKeylessClientError.CommandFailedError, recorder.error)
    }

    @Test
    fun disconnectDropsThePendingRequest() {
        // disconnect runs while the send is still unanswered; the late reply then must raise no
        // callback, leaving only "connected" and "disconnected".
        val protocol = ManualProtocol()
        val client = manualClient(protocol)
        client.connect(tokenA)
        client.sendOperations(unlock, tokenA)
        client.disconnect()
        protocol.answer(byteArrayOf(0x00))

        assertFalse(client.isConnected)
        assertEquals(listOf("connected", "disconnected"), recorder.events)
    }

    /**
     * Records listener callbacks in order; operations and error keep only the latest values.
     */
    private class Recorder : KeylessClientListener {
        val events = mutableListOf<String>()
        var operations: Set<Operation>? = null
        var error: Error? = null

        override fun onConnected(client: KeylessClient) { events += "connected" }
        override fun onDisconnected(client: KeylessClient) { events += "disconnected" }
        override fun onConnectionLost(client: KeylessClient, error: Error) { events += "lost"; this.error = error }
        override fun onOperationsSucceeded(client: KeylessClient, operations: Set<Operation>) {
            events += "succeeded"; this.operations = operations
        }
        override fun onOperationsFailed(client: KeylessClient, operations: Set<Operation>, error: Error) {
            events += "failed"; this.operations = operations; this.error = error
        }
    }

    /** Connects and closes at once, but answers a send only through [answer], like a slow device. */
    private class ManualProtocol : CommandProtocol {
        /**
         * Set by the client through setListener; calling answer before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var wired: CommandProtocolListener

        override fun setListener(listener: CommandProtocolListener) { wired = listener }
        /**
         * Reports the connection synchronously, so connect returns already connected.
         */
        override fun connect(params: core.ConnectParams) = wired.onConnected(this)
        /**
         * Drops the request, leaving the send pending until answer is called.
         */
        override fun send(request: core.SendRequest) = Unit
        override fun close() = wired.onDisconnected(this)

        fun answer(bytes: ByteArray) = wired.onDataReceived(this, bytes)
    }
}
