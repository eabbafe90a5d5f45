/*
 * JSON:API resource of type kyc-processes naming which kind of KYC process is started; create
 * builds one with its id preset.
 */
package seat.code.emobility.api.kyc.model

import com.squareup.moshi.Json
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "kyc-processes")
data class KycProcessesApiModel(
    @Json(name = "usage")
    val usage: Usage = Usage.REGISTRATION,
) : JsonApiResource() {

    enum class Usage {
        ADD_SERVICE_DOCUMENTS, REGISTRATION, REPLACE_DOCUMENTS, REUPLOAD_DOCUMENTS
    }

    companion object {
        fun create(usage: Usage) = KycProcessesApiModel(usage).apply {
            id = ""
        }
    }
}
