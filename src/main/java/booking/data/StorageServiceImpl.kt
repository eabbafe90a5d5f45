/*
 * Opens a storage by passing the id straight to the injected StorageDataSource and returning its
 * Result unchanged.
 */
package booking.data

import booking.data.source.StorageDataSource
import booking.domain.OpenStorageError
import common.result.Result

class StorageServiceImpl(
    private val dataSource: StorageDataSource,
) : StorageService {
    override fun openStorage(id: String): Result<OpenStorageError, Unit> {
        return dataSource.openStorage(id)
    }
}
