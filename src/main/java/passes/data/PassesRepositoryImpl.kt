/*
 * Loads passes from PassesApi and maps them to domain Pass objects. Any exception thrown by the
 * call or by the mapping is caught and turned into an error Result.
 */
package passes.data

import app.passes.mapper.toPasses
import common.result.Result
import common.result.error
import common.result.success
import common.result.unwrapAsThrowable
import passes.domain.Pass
import passes.domain.PassesError
import seat.code.emobility.api.passes.PassesApi

class PassesRepositoryImpl(
    private val api: PassesApi,
) : PassesRepository {

    override fun getPasses(): Result<PassesError, List<Pass>> =
        runCatching {
            api.getPasses()
                .toPasses()
        }
            .map { mobilityOptions ->
                Result.success<PassesError, List<Pass>>(mobilityOptions)
            }.getOrElse { error ->
                error.unwrapAsThrowable()
                // Every caught failure, whatever its type, ends up as PassesError.Unknown.
                Result.error(PassesError.Unknown)
            }
}
