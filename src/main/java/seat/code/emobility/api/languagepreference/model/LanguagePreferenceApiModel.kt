package seat.code.emobility.api.languagepreference.model

import json.JsonName

import jsonapi.Resource
import jsonapi.ResourceType

@ResourceType(type = "language-preference")
data class LanguagePreferenceApiModel(
    @field:JsonName(name = "locale") val locale: String? = null
) : Resource() {
    companion object {
        /**
         * create always sets locale, and sets id to an empty string rather than leaving the
         * Resource default.
         */
        fun create(locale: String) = LanguagePreferenceApiModel(locale).also {
            it.id = ""
        }
    }
}
