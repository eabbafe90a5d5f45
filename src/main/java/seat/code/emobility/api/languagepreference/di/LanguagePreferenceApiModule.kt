/*
 * Wires the language preference API into Kodein, building the Retrofit service from the Retrofit
 * instance the container already provides.
 */
package seat.code.emobility.api.languagepreference.di

import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance

import retrofit2.Retrofit

import seat.code.emobility.api.languagepreference.LanguagePreferenceApi
import seat.code.emobility.api.languagepreference.LanguagePreferenceRetrofitApi
import seat.code.emobility.api.languagepreference.LanguagePreferenceRetrofitService

val languagePreferenceApiModule = DI.Module("languagePreferenceApiModule") {
    bindSingleton {
        instance<Retrofit>().create(LanguagePreferenceRetrofitService::class.java)
    }

    // As a provider, each lookup yields a fresh wrapper, though all of them share the singleton
    // service.
    bindProvider<LanguagePreferenceApi> {
        LanguagePreferenceRetrofitApi(instance())
    }
}
