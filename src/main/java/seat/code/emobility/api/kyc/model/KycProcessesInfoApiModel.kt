package seat.code.emobility.api.kyc.model

import json.ApiField
import jsonapi.ApiResource
import jsonapi.ApiType

/**
 * token is never null; it defaults to an empty string.
 */
@ApiType(type = "kyc-processes-info")
data class KycProcessesInfoApiModel(
    @ApiField(name = "token")
    val token: String = ""
) : ApiResource()
