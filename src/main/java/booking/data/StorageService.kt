/*
 * Declares opening a storage by id, returning OpenStorageError or Unit.
 */
package booking.data

import booking.domain.OpenStorageError
import common.result.Result

interface StorageService {
    fun openStorage(id: String): Result<OpenStorageError, Unit>
}
