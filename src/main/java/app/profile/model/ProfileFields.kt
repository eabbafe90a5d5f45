/*
 * Holds a user's editable profile details. The birthdate is optional and is rendered with a
 * supplied DateFormatter, which gives an empty string when the birthdate is null.
 */
package app.profile.model

import java.util.Date
import formatting.DateFormatter

internal data class ProfileFields(
    val name: String,
    val surname: String,
    val email: String,
    val phone: String,
    val birthdate: Date?,
) {
    fun formatBirthdate(dateFormatter: DateFormatter) = birthdate?.let { date ->
        dateFormatter.format(date)
    } ?: ""
}
