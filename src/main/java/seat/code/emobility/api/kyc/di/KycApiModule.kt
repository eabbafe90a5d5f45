/*
 * Wires KYC networking into Kodein: KycApi is built anew on every lookup, wrapping one shared
 * Retrofit service.
 */
package seat.code.emobility.api.kyc.di

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton
import retrofit2.Retrofit
import seat.code.emobility.api.kyc.KycApi
import seat.code.emobility.api.kyc.KycRetrofitApi
import seat.code.emobility.api.kyc.KycRetrofitService

val kycApiModule = DI.Module("kycApiModule") {
    bind<KycApi>() with provider {
        KycRetrofitApi(instance())
    }

    bind<KycRetrofitService>() with singleton {
        // Needs a Retrofit bound elsewhere in the container; the service is created once, then
        // reused.
        instance<Retrofit>().create(KycRetrofitService::class.java)
    }
}
