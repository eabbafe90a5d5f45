/*
 * JSON:API resource of type kyc-process carrying one status; UNKNOWN is the constructor default.
 */
package seat.code.emobility.api.kyc.model

import com.squareup.moshi.Json
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "kyc-process")
data class KycProcessApiModel(
    @Json(name = "status")
    val status: Status = Status.UNKNOWN
) : JsonApiResource() {

    enum class Status {
        REQUESTED, UNKNOWN
    }
}
