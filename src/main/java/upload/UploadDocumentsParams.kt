package upload

import seat.code.emobility.api.kyc.model.KycProcessesApiModel

/** The documents to upload (the onboarding SDK's document names, e.g. "idcard") and what for. */
data class UploadDocumentsParams(
    val documentTypes: List<String>,
    val usage: KycProcessesApiModel.Usage
)
