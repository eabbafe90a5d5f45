package utils

import android.content.Context
import com.lordabex.onboarding.R
import model.DocumentType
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

    fun getCountryName(code: String, context: Context): String {
        val iso2 = correspondences[code]
            ?: Locale.getISOCountries().firstOrNull { Locale("", it).isO3Country == code }
            ?: return code
        return Locale("", iso2).getDisplayCountry(context.resources.configuration.locales[0])
    }

    /** The flag emoji of a country: its two-letter code in regional indicator letters. */
    fun countryFlag(code: String): String {
        val iso2 = correspondences[code] ?: Locale.getISOCountries().firstOrNull { Locale("", it).isO3Country == code } ?: return ""
        return iso2.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    fun typeName(context: Context, type: DocumentType): String = context.getString(when (type) {
        DocumentType.PASSPORT -> R.string.passport_title
        DocumentType.IDCARD -> R.string.id_card_title
        DocumentType.DRIVERLICENSE -> R.string.driver_license_title
        DocumentType.RESIDENCEPERMIT -> R.string.residence_permit_title
        DocumentType.HEALTHINSURANCECARD -> R.string.health_insurance_title
    })

    /** A document's name: its subtype when it has one, else its type's. */
    fun documentDescription(context: Context, subtype: String?, type: DocumentType) = subtype ?: typeName(context, type)
}
