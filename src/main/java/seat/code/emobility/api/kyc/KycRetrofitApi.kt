/*
 * Implements KycApi over the Retrofit service, running each call synchronously and returning its
 * body as the result.
 */
package seat.code.emobility.api.kyc

import com.squareup.moshi.JsonDataException
import common.error.ApiException
import java.io.IOException
import retrofit2.Call
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.kyc.model.KycProcessApiModel
import seat.code.emobility.api.kyc.model.KycProcessesApiModel
import seat.code.emobility.api.kyc.model.KycProcessesInfoApiModel
import seat.code.emobility.api.kyc.model.KycSupportedDocumentsApiModel
import seat.code.emobility.api.reportException

class KycRetrofitApi(private val service: KycRetrofitService) : KycApi {

    override fun createKycProcess(usage: KycProcessesApiModel.Usage): KycProcessesInfoApiModel =
        execute(service.createKycProcess(KycProcessesApiModel.create(usage)))

    override fun getKycProcess(): KycProcessApiModel = execute(service.getKycProcess())

    override fun getSupportedDocuments(): KycSupportedDocumentsApiModel = execute(service.getSupportedDocuments())

    /**
     * IOException becomes ApiException "500", and JsonDataException is reported and becomes "1001"
     * with its message. A null body, as Retrofit gives for error statuses, makes !! throw a
     * NullPointerException, which neither catch handles.
     */
    private fun <T> execute(call: Call<T>): T {
        return try {
            call.execute().body()!!
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
