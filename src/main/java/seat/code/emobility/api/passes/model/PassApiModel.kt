package seat.code.emobility.api.passes.model

import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType
import seat.code.emobility.api.credits.model.Status

/**
 * A pass on sale: when it can be bought, how long it is valid and the tariff during its validity.
 */
@JsonApiType(type = "passes")
data class PassApiModel(
    val name: String = "",
    val status: Status = Status.INACTIVE,
    val purchasableStart: Date? = null,
    val purchasableEnd: Date? = null,
    val validityPeriodStartsOn: String? = null,
    val validityPeriodDuration: String? = null,
    val validityPeriodMaximumTrips: Int? = null,
    val price: Double = 0.0,
    val highlighted: Boolean = false,
    val displayOrder: Int = 0,
    val tariffSwitchesAfterInMinutes: Int? = null,
    val maximumDailyTrips: Int? = null,
    val tariffBeforePrice: Double? = null,
    val tariffBeforeFraction: Int? = null,
    val tariffAfterPrice: Double? = null,
    val tariffAfterFraction: Int? = null,
    val currencyCode: String = "",
    val renewable: Boolean = false
) : JsonApiResource()
