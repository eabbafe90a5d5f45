/*
 * Flattens the nested motorcycle API model into a PassData. The licence plate becomes the label,
 * the API label becomes the subText, and the location is split into latitude and longitude.
 */
package vehicle.mapping

import passes.domain.PassData
import seat.code.emobility.api.mobilityoptions.model.VehicleOptionsWithMotorcycleApiModel

fun VehicleOptionsWithMotorcycleApiModel.toMotorcycle(): PassData =
    PassData(
        id = motorcycleApiModel.id,
        label = motorcycleApiModel.licensePlate,
        subText = motorcycleApiModel.label,
        image = motorcycleApiModel.image,
        gauge = motorcycleApiModel.gauge,
        range = motorcycleApiModel.range,
        latitude = motorcycleApiModel.location.latitude,
        longitude = motorcycleApiModel.location.longitude,
        model = motorcycleApiModel.model,
    )
