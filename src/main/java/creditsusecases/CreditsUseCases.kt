/*
 * Two blocking use cases over CreditsApi that turn exceptions into Result failures instead of
 * letting them escape.
 */
package creditsusecases

import common.error.ApiException
import common.result.Result
import common.result.error
import common.result.success
import creditsdomain.CreditsError
import creditsdomain.CreditsPack
import creditsdomain.PurchaseError
import seat.code.emobility.api.credits.CreditsApi
import seat.code.emobility.api.credits.model.Status

/** The credit packs on sale (blocking). */
class GetCreditPacksUseCase(private val api: CreditsApi) {
    fun execute(): Result<CreditsError, List<CreditsPack>> = runCatching {
        // Any exception, a null body hitting !! included, maps to CreditsError.Unknown; a pack is
        // active only when its status is ACTIVE.
        api.getCreditPacks().execute().body()!!.map {
            CreditsPack(it.id, it.name, it.credits, it.price, it.currencyCode, it.status == Status.ACTIVE)
        }
    }.fold({ Result.success(it) }, { Result.error(CreditsError.Unknown) })
}

/** Buys a pack (blocking): "001" (nothing to charge) is a declined payment, no answer a network error. */
class PurchaseCreditsPackUseCase(private val api: CreditsApi) {
    fun execute(packId: String): Result<PurchaseError, Unit> = runCatching {
        // The response itself is not inspected; only an exception thrown by the call reaches the
        // failure mapping below.
        api.purchaseCreditPack(packId).execute()
        Unit
    }.fold({ Result.success(it) }, { e ->
        Result.error(
            when {
                // An ApiException with any other code, and any non-I/O exception, falls to Server.
                e is ApiException && e.code == "001" -> PurchaseError.Declined
                e is java.io.IOException -> PurchaseError.Network
                else -> PurchaseError.Server
            }
        )
    })
}
