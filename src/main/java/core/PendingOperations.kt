package core

import com.selralin.keyless.Error
import com.selralin.keyless.KeylessClient

interface OperationsCallback {
    fun onSuccess()
    fun onError(error: Error)
}

/**
 * The outcome of one send, forwarded to the client's current listener together with its [operations].
 */
class PendingOperations(
    private val client: KeylessClient,
    private val operations: Set<Operation>
) : OperationsCallback {

    override fun onSuccess() {
        client.listener?.onOperationsSucceeded(client, operations)
    }

    override fun onError(error: Error) {
        client.listener?.onOperationsFailed(client, operations, error)
    }
}
