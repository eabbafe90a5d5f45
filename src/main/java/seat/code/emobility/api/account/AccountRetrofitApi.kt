/*
 * Implements AccountApi over the Retrofit service, running each call synchronously and mapping
 * failures to ApiException.
 */
package seat.code.emobility.api.account

import com.squareup.moshi.JsonDataException
import common.error.ApiException
import java.io.IOException
import retrofit2.Call
import seat.code.emobility.api.account.model.CustomerApiModel
import seat.code.emobility.api.account.model.NewPasswordApiModel
import seat.code.emobility.api.account.model.PasswordRecoveryApiModel
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.reportException

class AccountRetrofitApi(private val service: AccountRetrofitService) : AccountApi {

    /**
     * A null body makes !! throw a NullPointerException here, not an ApiException.
     */
    override fun getCustomer(): CustomerApiModel = execute(service.getCustomer())!!

    override fun requestPasswordRecovery(email: String) {
        // The returned body is discarded; the request counts as done once the call returns.
        execute(service.requestPasswordRecovery(PasswordRecoveryApiModel.create(email)))
    }

    override fun setNewPassword(email: String, password: String) {
        execute(service.setNewPassword(NewPasswordApiModel.create(email, password)))
    }

    /**
     * Network failures (IOException) become code "500". A JSON body that does not fit the model is
     * reported and becomes code "1001" with its message. Retrofit returns error statuses as a
     * response rather than throwing, and their body() is null.
     */
    private fun <T> execute(call: Call<T>): T? {
        return try {
            call.execute().body()
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
