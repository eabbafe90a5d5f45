/*
 * Kodein bindings for the basket. Three Retrofit APIs are built once, while the presenters, use
 * cases, mapper and view models are created anew on each lookup. Their constructor arguments are
 * resolved by type from the container.
 */
package seat.code.emobility.basket

import app.credits.presentation.CreditsPresenter
import creditsmapper.CreditsPackMapper
import creditsusecases.GetCreditPacksUseCase
import creditsusecases.PurchaseCreditsPackUseCase
import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import retrofit2.Retrofit
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.credits.CreditsApi
import seat.code.emobility.api.subscriptions.SubscriptionsApi
import seat.code.emobility.api.vouchers.VouchersApi
import viewmodel.BasketViewModel
import viewmodels.SubscriptionDetailViewModel
import vouchers.presentation.VouchersPresenter

/** The basket, vouchers, credit packs and subscriptions. */
val basketModule = DI.Module("basket") {
    bindSingleton { instance<Retrofit>().create(VouchersApi::class.java) }
    bindSingleton { instance<Retrofit>().create(CreditsApi::class.java) }
    bindSingleton { instance<Retrofit>().create(SubscriptionsApi::class.java) }
    bindProvider { VouchersPresenter(instance()) }
    bindProvider { GetCreditPacksUseCase(instance()) }
    bindProvider { PurchaseCreditsPackUseCase(instance()) }
    bindProvider { CreditsPackMapper() }
    // The four arguments are resolved by their declared types, so each of those types needs a
    // binding here or in another module.
    bindProvider { CreditsPresenter(instance(), instance(), instance(), instance()) }
    bindProvider {
        // Resources come from the application singleton, so EmobilityApplication.instance must be
        // set before this provider runs.
        BasketViewModel(instance(), instance(), instance(), instance(), instance(), EmobilityApplication.instance.resources)
    }
    bindProvider { SubscriptionDetailViewModel(instance()) }
}
