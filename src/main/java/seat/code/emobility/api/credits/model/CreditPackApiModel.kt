package seat.code.emobility.api.credits.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

/** A pack of credits on sale: how many credits, their price and when it can be bought. */
@JsonApiType(type = "credit-packs")
data class CreditPackApiModel(
    val name: String = "",
    val credits: Int = 0,
    val price: Double = 0.0,
    val currencyCode: String = "",
    val status: Status = Status.INACTIVE,
    val purchasable: Purchasable? = null
) : JsonApiResource()
