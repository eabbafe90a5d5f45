/*
 * Implements OrderApi by running each Retrofit call synchronously and turning failures into
 * ApiException. Network I/O errors become code "500". JSON that does not fit the models is first
 * sent to the exception reporter and then becomes code "1001", carrying the parser message.
 */
package seat.code.emobility.api.order

import com.squareup.moshi.JsonDataException
import java.io.IOException
import common.error.ApiException
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.order.model.OrderApiModel
import seat.code.emobility.api.order.model.OrderDetailApiModel
import seat.code.emobility.api.order.model.RetryOrderCommandApiModel
import seat.code.emobility.api.reportException

class OrderRetrofitApi(
    private val service: OrderRetrofitService
) : OrderApi {
    override fun getDetailedOrder(productId: String): List<OrderDetailApiModel> {
        return try {
            // execute() blocks the calling thread until the response has been read and parsed into
            // the model list.
            service.getDetailedOrder(productId).execute().body()!!
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            // A null parser message becomes an empty string, so ApiException always receives
            // non-null text.
            throw ApiException("1001", e.message ?: "")
        }
    }

    override fun getUnpaidOrders(): List<OrderApiModel> {
        return try {
            service.getOrders(true).execute().body()!!
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }

    override fun retryPendingOrder(orderId: String) {
        try {
            val model = RetryOrderCommandApiModel.create(orderId)
            // The same order id goes both into the URL path and into the retry command body built
            // from it.
            service.retryOrder(orderId, model).execute()
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
