/*
 * Retrofit endpoints of the KYC process: creating one, reading the one under /me, and listing the
 * supported documents. Each returns a Call that has not run yet.
 */
package seat.code.emobility.api.kyc

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import seat.code.emobility.api.kyc.model.KycProcessApiModel
import seat.code.emobility.api.kyc.model.KycProcessesApiModel
import seat.code.emobility.api.kyc.model.KycProcessesInfoApiModel
import seat.code.emobility.api.kyc.model.KycSupportedDocumentsApiModel

interface KycRetrofitService {
    /**
     * Creating a process answers with KycProcessesInfoApiModel, which is a different type from the
     * one the GET returns.
     */
    @POST("/api/kyc-processes")
    fun createKycProcess(@Body process: KycProcessesApiModel): Call<KycProcessesInfoApiModel>

    @GET("/api/kyc-processes/me")
    fun getKycProcess(): Call<KycProcessApiModel>

    @GET("/api/kyc-processes/supported-documents")
    fun getSupportedDocuments(): Call<KycSupportedDocumentsApiModel>
}
