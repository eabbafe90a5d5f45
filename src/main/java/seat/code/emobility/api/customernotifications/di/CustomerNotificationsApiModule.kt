/*
 * Registers the notification API in Kodein so that consumers ask only for
 * CustomerNotificationsApi.
 */
package seat.code.emobility.api.customernotifications.di

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import retrofit2.Retrofit
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.customernotifications.CustomerNotificationsRetrofitApi
import seat.code.emobility.api.customernotifications.CustomerNotificationsRetrofitService

val customerNotificationsApiModule = DI.Module(name = "customerNotificationsApiModule") {
    // Built once, from whatever Retrofit instance the container supplies.
    bindSingleton<CustomerNotificationsRetrofitService> {
        instance<Retrofit>().create(CustomerNotificationsRetrofitService::class.java)
    }

    // A new wrapper on each retrieval, all of them sharing the single service above.
    bindProvider<CustomerNotificationsApi> {
        CustomerNotificationsRetrofitApi(instance())
    }
}
