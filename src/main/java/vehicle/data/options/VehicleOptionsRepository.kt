/*
 * Serves vehicle options by picking a data source from the requested vehicle type. Onboarding
 * skips go straight to their own data source. Both public methods return the chosen source's
 * Result unchanged, and getVehicles only delegates to fetchByType.
 */
package vehicle.data.options

import common.result.Result
import common.result.error
import vehicle.data.datasource.BleeperDataSource
import vehicle.data.datasource.MotorcyclesDataSource
import vehicle.data.datasource.SkipOnboardingDataSource
import vehicle.domain.SkipOnboardingParams
import vehicle.domain.Vehicle
import vehicle.domain.VehicleOptionsError
import vehicle.domain.VehicleOptionsRequest
import vehicle.domain.VehicleType

class VehicleOptionsRepository(
    private val bleeperDataSource: BleeperDataSource,
    private val motorcyclesHardcodedDataSource: MotorcyclesDataSource,
    private val skipOnboardingDataSource: SkipOnboardingDataSource,
) : VehicleOptionsSource {

    override fun getVehicles(requestParams: VehicleOptionsRequest): Result<VehicleOptionsError, List<Vehicle>> {
        return fetchByType(requestParams)
    }

    override fun skipOnboarding(skipOnboardingParams: SkipOnboardingParams): Result<VehicleOptionsError, Unit> {
        return skipOnboardingDataSource.skipOnboarding(skipOnboardingParams)
    }

    /**
     * Motorcycles and bicycles go to separate sources. A request of any other type returns
     * VehicleOptionsError.Unsupported without calling any data source. For example, a MOTORCYCLE
     * request reaches getMotorcycles and a BICYCLE request reaches fetchBicycles.
     */
    private fun fetchByType(requestParams: VehicleOptionsRequest) = when (requestParams.type) {
        VehicleType.MOTORCYCLE -> motorcyclesHardcodedDataSource.getMotorcycles(requestParams)
        VehicleType.BICYCLE -> bleeperDataSource.fetchBicycles(requestParams)
        else -> Result.error(VehicleOptionsError.Unsupported)
    }
}
