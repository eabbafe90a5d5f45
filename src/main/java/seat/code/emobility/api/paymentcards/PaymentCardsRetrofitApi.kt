/*
 * Fetches the saved payment cards with a blocking call. IOException becomes ApiException 500 and
 * JSON mapping errors become 1001, and only the latter are reported.
 */
package seat.code.emobility.api.paymentcards

import com.squareup.moshi.JsonDataException
import common.error.ApiException
import java.io.IOException
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.paymentcards.model.PaymentCardApiModel
import seat.code.emobility.api.reportException

class PaymentCardsRetrofitApi(private val service: PaymentCardsRetrofitService) : PaymentCardsApi {
    override fun getPaymentCards(): List<PaymentCardApiModel> {
        return try {
            // execute runs the request on the calling thread and waits for the reply.
            service.getPaymentCards().execute().body()!!
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
