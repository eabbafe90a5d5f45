/*
 * Buys a pass through PurchasesApi and turns the outcome into a Result. Any normal return from the
 * API counts as success, and any thrown exception is mapped to a PurchasePassError.
 */
package passes.data

import common.error.ApiException
import common.result.Result
import common.result.error
import common.result.success
import common.result.unwrapAsThrowable
import passes.domain.PurchasePassError
import seat.code.emobility.api.purchases.PurchasesApi

class PurchasesRepositoryImpl(
    private val api: PurchasesApi,
) : PurchasesRepository {

    override fun purchasePass(passId: String): Result<PurchasePassError, Unit> =
        runCatching {
            api.purchasePass(passId)
        }.map {
            // The API's return value is dropped; only the absence of an exception matters.
            Result.success<PurchasePassError, Unit>(Unit)
        }.getOrElse { error ->
            when (val parsedException = error.unwrapAsThrowable()) {
                is ApiException -> {
                    // Codes are matched as exact strings. Any code other than the four listed
                    // gives PurchasePassError.Unknown, and so does any exception that is not an
                    // ApiException after unwrapping.
                    when (parsedException.code) {
                        "001" -> Result.error(PurchasePassError.Code001)
                        "1000" -> Result.error(PurchasePassError.Code1000)
                        "1001" -> Result.error(PurchasePassError.Code1001)
                        "1018" -> Result.error(PurchasePassError.Code1018)
                        else -> Result.error(PurchasePassError.Unknown)
                    }
                }
                else -> Result.error(PurchasePassError.Unknown)
            }
        }
}
