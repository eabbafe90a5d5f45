package seat.code.emobility.api.kyc.model

import jsonapi.ApiResource
import jsonapi.ApiType

@ApiType(type = "supported-documents")
data class KycSupportedDocumentsApiModel(
    val documents: List<SupportedDocument> = emptyList(),
) : ApiResource() {
    /**
     * issuingCountry may be null; each document type counts as unsupported unless its flag is
     * true.
     */
    data class SupportedDocument(
        val issuingCountry: String? = null,
        val idCardSupported: Boolean = false,
        val passportSupported: Boolean = false,
        val drivingLicenseSupported: Boolean = false,
    )
}
