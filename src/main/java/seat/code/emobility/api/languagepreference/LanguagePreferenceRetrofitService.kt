package seat.code.emobility.api.languagepreference


import retrofit2.Call

import seat.code.emobility.api.languagepreference.model.LanguagePreferenceApiModel

import retrofit2.http.Body
import retrofit2.http.POST

interface LanguagePreferenceRetrofitService {
    /**
     * Response type is Unit, and the caller ignores the returned value.
     */
    @POST("/api/language-preference/set")
    fun setLanguagePreference(
        @Body data: LanguagePreferenceApiModel
    ): Call<Unit>
}
