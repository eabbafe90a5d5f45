/*
 * Looks up pass data by id, with any failure carried as a PassError inside the Result.
 */
package app.passes.repository

import passes.PassData
import passes.PassError
import result.Result

internal interface PassRepository {
    fun get(id: String): Result<PassError, PassData>
}
