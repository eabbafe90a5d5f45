/*
 * Kodein bindings for payment cards: one shared Retrofit service, and a new
 * PaymentCardsRetrofitApi wrapping it on every PaymentCardsApi lookup.
 */
package seat.code.emobility.api.paymentcards.di

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import retrofit2.Retrofit
import seat.code.emobility.api.paymentcards.PaymentCardsApi
import seat.code.emobility.api.paymentcards.PaymentCardsRetrofitApi
import seat.code.emobility.api.paymentcards.PaymentCardsRetrofitService

val paymentCardsApiModule = DI.Module("paymentCardsApiModule") {
    // Depends on a Retrofit binding in the same DI container.
    bindSingleton { instance<Retrofit>().create(PaymentCardsRetrofitService::class.java) }
    bindProvider<PaymentCardsApi> { PaymentCardsRetrofitApi(instance()) }
}
