package seat.code.emobility.api.credits.model

import com.squareup.moshi.Json

/**
 * Moshi reads and writes the strings "active" and "inactive" as these constants.
 */
enum class Status {
    @Json(name = "active") ACTIVE,
    @Json(name = "inactive") INACTIVE
}
