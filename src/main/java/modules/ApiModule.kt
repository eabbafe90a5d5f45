/*
 * Builds the networking singletons in dependency order: Moshi feeds the JSON:API converter, the
 * OkHttp client with its error interceptor feeds Retrofit, and the API modules bind on top of
 * them. The interceptor runs before any converter, so only successful responses reach
 * JsonApiConverterFactory.
 */
package modules

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import common.error.ApiException
import environment.Environment
import java.util.Date
import jsonapi.JsonApiConverterFactory
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import retrofit2.Retrofit
import seat.code.emobility.api.account.di.accountApiModule
import seat.code.emobility.api.customernotifications.di.customerNotificationsApiModule
import seat.code.emobility.api.kyc.di.kycApiModule
import seat.code.emobility.api.languagepreference.di.languagePreferenceApiModule
import seat.code.emobility.api.order.di.orderApiModule
import seat.code.emobility.api.passes.di.passesApiModule
import seat.code.emobility.api.purchases.di.purchasesApiModule

/**
 * Moshi and Retrofit on the environment's backend, and every API bound on them. A backend answer
 * that is not a success becomes ApiException with the code of its first JSON:API error ("500"
 * when it has none).
 */
val apiModule = DI.Module("apiModule") {
    bindSingleton {
        // KotlinJsonAdapterFactory is added last, so the Date adapter registered first takes
        // precedence for Date fields.
        Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }
    bindSingleton {
        OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.isSuccessful) return@addInterceptor response
            // Any parse failure, such as a non-JSON body or an empty errors array, yields null and
            // so "500"; e.g. a 404 with {"errors":[{"code":"X"}]} throws code X with message "HTTP
            // 404".
            val code = response.body?.string()?.let { body ->
                runCatching { JSONObject(body).getJSONArray("errors").getJSONObject(0).getString("code") }.getOrNull()
            }
            throw ApiException(code ?: "500", "HTTP ${response.code}")
        }.build()
    }
    bindSingleton {
        // The base URL is read once, when the Retrofit singleton is first built.
        Retrofit.Builder()
            .baseUrl(Environment.current().getBaseUrl())
            .client(instance())
            .addConverterFactory(JsonApiConverterFactory(instance()))
            .build()
    }
    import(accountApiModule)
    import(customerNotificationsApiModule)
    import(kycApiModule)
    import(languagePreferenceApiModule)
    import(passesApiModule)
    import(purchasesApiModule)
    orderApiModule()
}
