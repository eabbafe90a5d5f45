package vehicle

/** The kinds of vehicle a booking can be for. */
enum class VehicleType { CAR, MOTORCYCLE, BICYCLE }
