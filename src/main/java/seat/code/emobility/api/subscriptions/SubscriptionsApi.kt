package seat.code.emobility.api.subscriptions

import jsonapi.JsonApiResource
import jsonapi.JsonApiType
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The subscriptions on offer and subscribing to one; failures are ApiException with the backend's code. */
interface SubscriptionsApi {
    @GET("/api/subscriptions")
    fun getSubscriptions(): Call<List<SubscriptionApiModel>>

    @GET("/api/subscriptions/{id}")
    fun getSubscription(@Path("id") id: String): Call<SubscriptionApiModel>

    @POST("/api/subscriptions/{id}/commands/subscribe")
    fun subscribe(@Path("id") id: String): Call<Unit>
}

/** A subscription: what it gives, its price per period (ISO 8601) and whether the user has it. */
@JsonApiType(type = "subscriptions")
data class SubscriptionApiModel(
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val currencyCode: String = "",
    val period: String = "",
    val subscribed: Boolean = false
) : JsonApiResource()
