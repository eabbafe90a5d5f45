/*
 * Contract for fetching the current customer's notifications one page at a time, and for marking
 * all of them as read; callers depend on this and not on the HTTP layer.
 */
package seat.code.emobility.api.customernotifications

import seat.code.emobility.api.customernotifications.model.CustomerNotificationApiModel
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel

interface CustomerNotificationsApi {
    fun getCustomerNotifications(params: CustomerNotificationParamsApiModel): List<CustomerNotificationApiModel>

    fun markAsReadAllCustomerNotification()
}
