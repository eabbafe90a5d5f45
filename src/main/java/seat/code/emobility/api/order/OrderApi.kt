/*
 * Declares the order operations the app relies on: fetch detailed orders for a product, list
 * unpaid orders, and retry a pending order.
 */
package seat.code.emobility.api.order

import seat.code.emobility.api.order.model.OrderApiModel
import seat.code.emobility.api.order.model.OrderDetailApiModel

interface OrderApi {
    fun getDetailedOrder(productId: String): List<OrderDetailApiModel>

    fun getUnpaidOrders(): List<OrderApiModel>

    fun retryPendingOrder(orderId: String)
}
