/*
 * Declares buying a pass by id, failing with PurchasePassError.
 */
package passes.data

import common.result.Result
import passes.domain.PurchasePassError

interface PurchasesRepository {

    fun purchasePass(passId: String): Result<PurchasePassError, Unit>
}
