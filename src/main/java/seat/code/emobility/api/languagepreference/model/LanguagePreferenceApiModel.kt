package seat.code.emobility.api.languagepreference.model

import com.squareup.moshi.Json

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "language-preference")
data class LanguagePreferenceApiModel(
    @field:Json(name = "locale") val locale: String? = null
) : JsonApiResource() {
    companion object {
        /**
         * create always sets locale, and sets id to an empty string rather than leaving the
         * JsonApiResource default.
         */
        fun create(locale: String) = LanguagePreferenceApiModel(locale).also {
            it.id = ""
        }
    }
}
