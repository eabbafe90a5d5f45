/*
 * Declares loading the list of passes, failing with PassesError.
 */
package passes.data

import common.result.Result
import passes.domain.Pass
import passes.domain.PassesError

interface PassesRepository {

    fun getPasses(): Result<PassesError, List<Pass>>
}
