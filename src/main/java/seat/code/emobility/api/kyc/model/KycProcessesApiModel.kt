package seat.code.emobility.api.kyc.model

import json.ApiField
import jsonapi.ApiResource
import jsonapi.ApiType

@ApiType(type = "kyc-processes")
data class KycProcessesApiModel(
    @ApiField(name = "usage")
    val usage: Usage = Usage.REGISTRATION,
) : ApiResource() {

    enum class Usage {
        ADD_SERVICE_DOCUMENTS, REGISTRATION, REPLACE_DOCUMENTS, REUPLOAD_DOCUMENTS
    }

    companion object {
        /**
         * create always assigns id, so instances built through it never leave id unset.
         */
        fun create(usage: Usage) = KycProcessesApiModel(usage).apply {
            id = ""
        }
    }
}
