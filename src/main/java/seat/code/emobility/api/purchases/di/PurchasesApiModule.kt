/*
 * Kodein bindings for purchases. The Retrofit service is a singleton, while PurchasesApi and
 * PurchasesRepository get a new instance on each lookup.
 */
package seat.code.emobility.api.purchases.di

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import passes.data.PurchasesRepository
import passes.data.PurchasesRepositoryImpl
import retrofit2.Retrofit
import seat.code.emobility.api.purchases.PurchasesApi
import seat.code.emobility.api.purchases.PurchasesRetrofitApi
import seat.code.emobility.api.purchases.PurchasesRetrofitService

val purchasesApiModule = DI.Module("purchasesApiModule") {
    // Built lazily from the Retrofit binding on first request, then reused.
    bindSingleton { instance<Retrofit>().create(PurchasesRetrofitService::class.java) }
    bindProvider<PurchasesApi> { PurchasesRetrofitApi(instance()) }
    bindProvider<PurchasesRepository> { PurchasesRepositoryImpl(instance()) }
}
