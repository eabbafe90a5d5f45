package passes.domain

/** Why a pass purchase failed: the backend's error code, or Unknown. */
sealed class PurchasePassError {
    object Code001 : PurchasePassError()
    object Code1000 : PurchasePassError()
    object Code1001 : PurchasePassError()
    object Code1018 : PurchasePassError()
    object Unknown : PurchasePassError()
}
