package seat.code.emobility.api.paymentcards.model

import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

/** A saved payment card: its type (e.g. "visa"), the holder's name and when it expires. */
@JsonApiType(type = "payment-cards")
data class PaymentCardApiModel(
    val cardType: String = "",
    val holderName: String = "",
    val expiryDate: Date = Date()
) : JsonApiResource()
