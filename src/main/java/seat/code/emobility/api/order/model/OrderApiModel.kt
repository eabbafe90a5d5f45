package seat.code.emobility.api.order.model

import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

/**
 * An order of the user: what was bought (productId), its amount and when.
 */
@JsonApiType(type = "orders")
data class OrderApiModel(
    val productId: String = "",
    val productName: String = "",
    val price: Double = 0.0,
    val currencyCode: String = "",
    val createdOn: Date = Date()
) : JsonApiResource()
