package model

/** What the basket sells. */
enum class ProductType { PASS, PACK, SUBSCRIPTION }

/** What the basket screen asks of its view model. */
sealed class BasketViewIntent {
    data class FetchPass(val passId: String) : BasketViewIntent()
    data class FetchPack(val packId: String) : BasketViewIntent()
    data class FetchSubscription(val subscriptionId: String) : BasketViewIntent()
    object ConfirmPayment : BasketViewIntent()
    object ConfirmErrorAlert : BasketViewIntent()
    object ConfirmInfoAlert : BasketViewIntent()
}

/** Where the basket goes next: it finishes or shows a dialog or message. */
sealed class BasketNavigationEvent {
    object Finish : BasketNavigationEvent()
    object FinishAffinity : BasketNavigationEvent()
    object VoucherCodeExpiredError : BasketNavigationEvent()
    object SubscriptionAlreadyExistsError : BasketNavigationEvent()
    object GenericError : BasketNavigationEvent()
    object PaymentCanceled : BasketNavigationEvent()
    object PaymentFailed : BasketNavigationEvent()
    object CheckoutError : BasketNavigationEvent()
    object PackOverlap : BasketNavigationEvent()
    object OutOfStock : BasketNavigationEvent()
    object TimeOfSaleExpired : BasketNavigationEvent()
    object TimeOfSalePaused : BasketNavigationEvent()
    object VouchersCodeMissing : BasketNavigationEvent()
    data class VoucherRemoved(val voucherCode: String) : BasketNavigationEvent()
}
