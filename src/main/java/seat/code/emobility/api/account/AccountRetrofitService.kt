/*
 * Retrofit endpoints of the account API: the current customer, a password recovery request and
 * setting a new password, with the request bodies sent as the account models.
 */
package seat.code.emobility.api.account

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import seat.code.emobility.api.account.model.CustomerApiModel
import seat.code.emobility.api.account.model.NewPasswordApiModel
import seat.code.emobility.api.account.model.PasswordRecoveryApiModel

interface AccountRetrofitService {
    @GET("/api/customers/me")
    fun getCustomer(): Call<CustomerApiModel>

    /**
     * Neither POST returns a body the app reads, hence Call<Unit>.
     */
    @POST("/api/password-recoveries")
    fun requestPasswordRecovery(@Body recovery: PasswordRecoveryApiModel): Call<Unit>

    @POST("/api/passwords")
    fun setNewPassword(@Body password: NewPasswordApiModel): Call<Unit>
}
