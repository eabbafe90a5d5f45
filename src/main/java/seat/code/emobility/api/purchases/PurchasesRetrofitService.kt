/*
 * Retrofit endpoint for buying a pass: a POST with the pass id in the path and a purchase command
 * as body, expecting no reply body.
 */
package seat.code.emobility.api.purchases

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import seat.code.emobility.api.purchases.model.PurchasePassCommandApiModel

interface PurchasesRetrofitService {
    @POST("/api/passes/{id}/commands/purchase")
    fun purchasePass(
        @Path("id") id: String,
        @Body command: PurchasePassCommandApiModel
    ): Call<Unit>
}
