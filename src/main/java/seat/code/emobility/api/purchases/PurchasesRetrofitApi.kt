/*
 * Sends the purchase of a pass. IOException becomes ApiException 500, and JSON mapping errors are
 * reported and then become 1001.
 */
package seat.code.emobility.api.purchases

import com.squareup.moshi.JsonDataException
import common.error.ApiException
import java.io.IOException
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.purchases.model.PurchasePassCommandApiModel
import seat.code.emobility.api.reportException

class PurchasesRetrofitApi(private val service: PurchasesRetrofitService) : PurchasesApi {
    override fun purchasePass(passId: String) {
        try {
            // The pass id goes both in the URL path and as the id of the command body.
            service.purchasePass(passId, PurchasePassCommandApiModel.create(passId)).execute()
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
