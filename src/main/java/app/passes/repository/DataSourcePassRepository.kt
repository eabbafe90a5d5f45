/*
 * Implements PassRepository by passing each id lookup straight to the injected PassDataSource and
 * returning its Result unchanged, whether success or PassError.
 */
package app.passes.repository

import datasource.PassDataSource
import passes.PassData
import passes.PassError
import result.Result

internal class DataSourcePassRepository(
    private val dataSource: PassDataSource
) : PassRepository {
    override fun get(id: String): Result<PassError, PassData> {
        return dataSource.get(id)
    }
}
