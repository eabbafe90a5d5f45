package seat.code.emobility.api.shift.model

import json.JsonName

import jsonapi.ApiResource
import jsonapi.ResourceType

/**
 * Delay defaults to 0 minutes when built without a value.
 */
@ResourceType(type = "shift-delay")
data class ShiftDelayApiModel(
    @field:JsonName(name = "delayInMinutes")
    val delayInMinutes: Int = 0
) : ApiResource()
