package utils

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/**
 * Country names for the backend's country codes: the correspondences map each code to its two-letter
 * ISO code, else a three-letter ISO code is looked up; unknown codes stay as they are.
 */
object CountryCodeHelper {
    private val correspondences = HashMap<String, String>()

    fun setCorrespondences(json: JSONObject) {
        json.keys().forEach { correspondences[it] = json.getString(it) }
    }

    fun loadCorrespondences(json: JSONObject) = setCorrespondences(json)

    fun getCountryName(code: String, context: Context): String {
        val iso2 = correspondences[code]
            ?: Locale.getISOCountries().firstOrNull { Locale("", it).isO3Country == code }
            ?: return code
        return Locale("", iso2).getDisplayCountry(context.resources.configuration.locales[0])
    }

    fun countryName(code: String, context: Context) = getCountryName(code, context)
}
