package paymentdi

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import paymentmethod.presentation.PaymentMethodPresenter
import pritavio.presentation.PritaVioPresenter
import pritavio.presentation.PritaVioRegistrationPresenter
import seat.code.emobility.api.paymentcards.PaymentCardsApi
import seat.code.emobility.api.paymentcards.PaymentCardsRetrofitApi
import seat.code.emobility.api.paymentcards.PaymentCardsRetrofitService
import retrofit2.Retrofit
import usecase.SignOutUseCase

/** The payment screens: adding a card, the registration's card step and the saved cards. */
val paymentsModule = DI.Module("payments") {
    bindSingleton { instance<Retrofit>().create(PaymentCardsRetrofitService::class.java) }
    bindProvider<PaymentCardsApi> { PaymentCardsRetrofitApi(instance()) }
    bindProvider { SignOutUseCase(instance()) }
    bindProvider { PritaVioPresenter(instance(), instance()) }
    bindProvider { PritaVioRegistrationPresenter(instance(), instance(), instance()) }
    bindProvider { PaymentMethodPresenter(instance()) }
}
