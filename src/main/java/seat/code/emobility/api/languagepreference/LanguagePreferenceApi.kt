/*
 * Declares the single operation for sending a locale preference string.
 */
package seat.code.emobility.api.languagepreference

interface LanguagePreferenceApi {
     fun setLanguagePreference(locale: String)
}
