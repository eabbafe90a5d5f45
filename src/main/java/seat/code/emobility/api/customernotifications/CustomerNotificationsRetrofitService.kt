/*
 * Declares the HTTP endpoints behind CustomerNotificationsApi; Retrofit builds the implementation,
 * and the "/me" paths scope every request to the current customer.
 */
package seat.code.emobility.api.customernotifications

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Query
import seat.code.emobility.api.customernotifications.model.CustomerNotificationApiModel

interface CustomerNotificationsRetrofitService {
    @GET("/api/customer-notifications/me")
    fun getCustomerNotifications(
        @Query("page[number]") pageNumber: Int,
        @Query("page[size]") pageSize: Int
    ): Call<List<CustomerNotificationApiModel>>

    /**
     * The call takes no request body and expects none back.
     */
    @PATCH("/api/customer-notifications/me/read")
    fun markAsReadAllCustomerNotification(): Call<Unit>
}
