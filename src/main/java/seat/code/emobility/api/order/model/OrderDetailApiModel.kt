package seat.code.emobility.api.order.model

import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

/**
 * One order of a product with its payment state; paidOn is null while it is unpaid.
 */
@JsonApiType(type = "detailed-orders")
data class OrderDetailApiModel(
    val productId: String = "",
    val productName: String = "",
    val price: Double = 0.0,
    val currencyCode: String = "",
    val createdOn: Date = Date(),
    val paidOn: Date? = null
) : JsonApiResource()
