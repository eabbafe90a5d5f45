package seat.code.emobility.api.credits

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import seat.code.emobility.api.credits.model.CreditPackApiModel

/** The credit packs on sale and their purchase; failures are ApiException with the backend's code. */
interface CreditsApi {
    @GET("/api/credit-packs")
    fun getCreditPacks(): Call<List<CreditPackApiModel>>

    @POST("/api/credit-packs/{id}/commands/purchase")
    fun purchaseCreditPack(@Path("id") id: String): Call<Unit>
}
