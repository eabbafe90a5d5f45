/*
 * JSON:API resource of type supported-documents listing, per issuing country, which document kinds
 * are accepted.
 */
package seat.code.emobility.api.kyc.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "supported-documents")
data class KycSupportedDocumentsApiModel(
    val documents: List<SupportedDocument> = emptyList(),
) : JsonApiResource() {
    /**
     * Flags default to false, the country to null.
     */
    data class SupportedDocument(
        val issuingCountry: String? = null,
        val idCardSupported: Boolean = false,
        val passportSupported: Boolean = false,
        val drivingLicenseSupported: Boolean = false,
    )
}
