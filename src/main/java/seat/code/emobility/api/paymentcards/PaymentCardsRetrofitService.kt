/*
 * Retrofit endpoint for the cards under /me, returned as an unexecuted Call of the parsed list.
 */
package seat.code.emobility.api.paymentcards

import retrofit2.Call
import retrofit2.http.GET
import seat.code.emobility.api.paymentcards.model.PaymentCardApiModel

interface PaymentCardsRetrofitService {
    @GET("/api/payment-cards/me")
    fun getPaymentCards(): Call<List<PaymentCardApiModel>>
}
