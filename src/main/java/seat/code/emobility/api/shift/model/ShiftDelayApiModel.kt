/*
 * Holds a JSON:API resource of type shift-delay carrying a delay in minutes, defaulting to zero.
 */
package seat.code.emobility.api.shift.model

import com.squareup.moshi.Json

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "shift-delay")
data class ShiftDelayApiModel(
    @field:Json(name = "delayInMinutes")
    val delayInMinutes: Int = 0
) : JsonApiResource()
