package core

import com.selralin.keyless.Error
import com.selralin.keyless.KeylessClient

/**
 * Receives the client's connection changes and the outcome of each [KeylessClient.sendOperations].
 */
interface KeylessClientListener {
    fun onConnected(client: KeylessClient)
    fun onDisconnected(client: KeylessClient)
    fun onConnectionLost(client: KeylessClient, error: Error)
    fun onOperationsSucceeded(client: KeylessClient, operations: Set<Operation>)
    fun onOperationsFailed(client: KeylessClient, operations: Set<Operation>, error: Error)
}
