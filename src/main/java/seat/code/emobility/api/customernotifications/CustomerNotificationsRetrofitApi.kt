/*
 * Wraps the Retrofit service so that network and parsing failures reach callers as ApiException.
 * Each call runs synchronously through execute() on the calling thread, so it must not run on a
 * thread that forbids blocking I/O. Transport errors become code "500". JSON shape errors are
 * reported first and then become code "1001" with the parser message. Other exceptions pass
 * through unchanged.
 */
package seat.code.emobility.api.customernotifications

import com.squareup.moshi.JsonDataException
import java.io.IOException
import common.error.ApiException
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.customernotifications.model.CustomerNotificationApiModel
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel
import seat.code.emobility.api.reportException

class CustomerNotificationsRetrofitApi(private val service: CustomerNotificationsRetrofitService) : CustomerNotificationsApi {
    override fun getCustomerNotifications(params: CustomerNotificationParamsApiModel): List<CustomerNotificationApiModel> {
        try {
            // Only the page number and size are read from params; the parsed list body is returned
            // as is.
            return service.getCustomerNotifications(pageNumber = params.pageNumber, pageSize = params.pageSize).execute().body()!!
        } catch (e: IOException) {
            throw ApiException(code = "500")
        } catch (e: JsonDataException) {
            // Reported before the rethrow, because the wrapping ApiException does not carry the
            // original cause.
            e.reportException(exceptionReporter)
            throw ApiException(code = "1001", message = e.message.orEmpty())
        }
    }

    override fun markAsReadAllCustomerNotification() {
        try {
            service.markAsReadAllCustomerNotification().execute()
        } catch (e: IOException) {
            throw ApiException(code = "500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException(code = "1001", message = e.message.orEmpty())
        }
    }
}
