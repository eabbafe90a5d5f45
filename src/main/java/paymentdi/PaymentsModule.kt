/*
 * Kodein module for the payment screens. It imports the payment cards API module and binds the
 * sign-out use case and each presenter as providers, so every lookup builds a new instance with
 * its arguments resolved from the container.
 */
package paymentdi

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.instance
import paymentmethod.presentation.PaymentMethodPresenter
import pritavio.presentation.PritaVioPresenter
import pritavio.presentation.PritaVioRegistrationPresenter
import seat.code.emobility.api.paymentcards.di.paymentCardsApiModule
import usecase.SignOutUseCase

/** The payment screens: adding a card, the registration's card step and the saved cards. */
val paymentsModule = DI.Module("payments") {
    import(paymentCardsApiModule)
    // A provider, not a singleton: each presenter that needs the use case gets its own.
    bindProvider { SignOutUseCase(instance()) }
    bindProvider { PritaVioPresenter(instance(), instance()) }
    bindProvider { PritaVioRegistrationPresenter(instance(), instance(), instance()) }
    bindProvider { PaymentMethodPresenter(instance()) }
}
