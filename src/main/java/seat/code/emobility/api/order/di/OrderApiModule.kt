/*
 * Kodein bindings for the order api: the Retrofit service is created once from the injected
 * Retrofit instance, and OrderApi resolves to an OrderRetrofitApi that wraps it.
 */
package seat.code.emobility.api.order.di

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton
import retrofit2.Retrofit
import seat.code.emobility.api.order.OrderApi
import seat.code.emobility.api.order.OrderRetrofitApi
import seat.code.emobility.api.order.OrderRetrofitService

val orderApiModule: DI.Builder.() -> Unit = {
    bind<OrderRetrofitService>() with singleton {
        instance<Retrofit>().create(OrderRetrofitService::class.java)
    }
    bind<OrderApi>() with provider {
        OrderRetrofitApi(instance())
    }
}
