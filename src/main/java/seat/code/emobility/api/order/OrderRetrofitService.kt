/*
 * Declares the order endpoints for Retrofit; each method returns an unexecuted Call, which
 * OrderRetrofitApi runs, with response bodies parsed into the api models.
 */
package seat.code.emobility.api.order

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import seat.code.emobility.api.order.model.OrderApiModel
import seat.code.emobility.api.order.model.OrderDetailApiModel
import seat.code.emobility.api.order.model.RetryOrderCommandApiModel

interface OrderRetrofitService {
    @GET("/api/detailed-orders/me")
    fun getDetailedOrder(@Query("filter[product-id]") productId: String): Call<List<OrderDetailApiModel>>

    @GET("/api/orders/me")
    fun getOrders(
        @Query("filter[unpaid]") unpaid: Boolean = true
    ): Call<List<OrderApiModel>>

    @POST("/api/orders/{id}/commands/retry")
    fun retryOrder(
        @Path("id") id: String,
        @Body retryOder: RetryOrderCommandApiModel
    ): Call<Unit>
}
