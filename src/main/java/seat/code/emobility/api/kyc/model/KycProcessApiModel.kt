package seat.code.emobility.api.kyc.model

import json.ApiField
import jsonapi.ApiResource
import jsonapi.ApiType

@ApiType(type = "kyc-process")
data class KycProcessApiModel(
    @ApiField(name = "status")
    val status: Status = Status.UNKNOWN
) : ApiResource() {

    /**
     * UNKNOWN is the default status when none is supplied.
     */
    enum class Status {
        REQUESTED, UNKNOWN
    }
}
