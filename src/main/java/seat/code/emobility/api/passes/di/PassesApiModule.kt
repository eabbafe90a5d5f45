/*
 * Kodein bindings for passes. The Retrofit service is built once, while PassesApi and
 * PassesRepository get a new object on each lookup.
 */
package seat.code.emobility.api.passes.di

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import passes.data.PassesRepository
import passes.data.PassesRepositoryImpl
import retrofit2.Retrofit
import seat.code.emobility.api.passes.PassesApi
import seat.code.emobility.api.passes.PassesRetrofitApi
import seat.code.emobility.api.passes.PassesRetrofitService

val passesApiModule = DI.Module("passesApiModule") {
    // Requires a Retrofit instance bound in the same DI container.
    bindSingleton { instance<Retrofit>().create(PassesRetrofitService::class.java) }
    bindProvider<PassesApi> { PassesRetrofitApi(instance()) }
    bindProvider<PassesRepository> { PassesRepositoryImpl(instance()) }
}
