/*
 * Paging request: which page to fetch and how many items per page.
 */
package seat.code.emobility.api.customernotifications.model

data class CustomerNotificationParamsApiModel(
    val pageNumber: Int,
    val pageSize: Int
)
