/*
 * JSON:API resource of type kyc-processes-info holding a single token string, empty by default.
 */
package seat.code.emobility.api.kyc.model

import com.squareup.moshi.Json
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "kyc-processes-info")
data class KycProcessesInfoApiModel(
    @Json(name = "token")
    val token: String = ""
) : JsonApiResource()
