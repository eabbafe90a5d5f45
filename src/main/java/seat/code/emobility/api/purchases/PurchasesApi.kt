package seat.code.emobility.api.purchases

interface PurchasesApi {
    /** Blocking; throws ApiException with the backend's error code when the purchase fails. */
    fun purchasePass(passId: String)
}
