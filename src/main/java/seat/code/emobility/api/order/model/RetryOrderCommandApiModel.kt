/*
 * A command resource with no data of its own except its id, which is set to the order to retry.
 */
package seat.code.emobility.api.order.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "retry-order-commands")
class RetryOrderCommandApiModel private constructor() : JsonApiResource() {

    companion object {
        fun create(orderId: String) = RetryOrderCommandApiModel().apply {
            id = orderId
        }
    }
}
