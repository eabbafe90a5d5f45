package seat.code.emobility.api.account.model

import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

/** The signed-in customer's profile; birthdate is null when the customer gave none. */
@JsonApiType(type = "customers")
data class CustomerApiModel(
    val name: String = "",
    val surname: String = "",
    val email: String = "",
    val phone: String = "",
    val birthdate: Date? = null
) : JsonApiResource()
