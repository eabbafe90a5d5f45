package seat.code.emobility.api.kyc

import seat.code.emobility.api.kyc.model.KycProcessApiModel
import seat.code.emobility.api.kyc.model.KycProcessesApiModel
import seat.code.emobility.api.kyc.model.KycProcessesInfoApiModel
import seat.code.emobility.api.kyc.model.KycSupportedDocumentsApiModel

/**
 * Identity check (KYC) of the user. Blocking calls; they throw ApiException when the request fails.
 */
interface KycApi {
    /** Starts a KYC process for the usage; the token opens the identity check. */
    fun createKycProcess(usage: KycProcessesApiModel.Usage): KycProcessesInfoApiModel

    fun getKycProcess(): KycProcessApiModel

    fun getSupportedDocuments(): KycSupportedDocumentsApiModel
}
