/*
 * Kodein bindings for the account API: its Retrofit-backed implementation and the service created
 * from the container's Retrofit.
 */
package seat.code.emobility.api.account.di

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton
import retrofit2.Retrofit
import seat.code.emobility.api.account.AccountApi
import seat.code.emobility.api.account.AccountRetrofitApi
import seat.code.emobility.api.account.AccountRetrofitService

val accountApiModule = DI.Module("accountApiModule") {
    // provider builds a new AccountRetrofitApi on each lookup, and all of them share the singleton
    // service below.
    bind<AccountApi>() with provider {
        AccountRetrofitApi(instance())
    }

    bind<AccountRetrofitService>() with singleton {
        instance<Retrofit>().create(AccountRetrofitService::class.java)
    }
}
