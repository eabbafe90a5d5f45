/*
 * Holds a start and end date, each defaulting to construction time.
 */
package seat.code.emobility.api.credits.model

import com.squareup.moshi.Json
import java.util.Date

data class Purchasable(
    @Json(name = "start") val start: Date = Date(),
    @Json(name = "end") val end: Date = Date()
)
