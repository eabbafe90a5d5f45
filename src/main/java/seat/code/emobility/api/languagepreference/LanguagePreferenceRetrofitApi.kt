/*
 * Sends a locale to the server through a synchronous Retrofit call, turning an IOException into
 * ApiException "500" and a reported JsonDataException into ApiException "1001" carrying its
 * message.
 */
package seat.code.emobility.api.languagepreference

import com.squareup.moshi.JsonDataException

import java.io.IOException

import common.error.ApiException

import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.reportException
import seat.code.emobility.api.languagepreference.model.LanguagePreferenceApiModel

class LanguagePreferenceRetrofitApi(private val service: LanguagePreferenceRetrofitService) : LanguagePreferenceApi {

    override fun setLanguagePreference(locale: String) {
        try {
            val model = LanguagePreferenceApiModel.create(locale)
            // execute() blocks the calling thread, and the response is discarded, so HTTP error
            // statuses do not become exceptions here.
            service.setLanguagePreference(model).execute()
        } catch (e: IOException) {
            // Network failures are reported as a generic server error
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
