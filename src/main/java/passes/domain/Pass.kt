/*
 * An immutable pass offer: purchase window dates, validity settings, a price with optional before
 * and after tariffs, a currency, and flags for active, highlighted and renewable.
 */
package passes.domain

import java.util.Date

data class Pass(
    val id: String,
    val name: String,
    val active: Boolean,
    val purchasableStart: Date?,
    val purchasableEnd: Date?,
    val validityPeriodStartsOn: String?,
    val validityPeriodDuration: String?,
    val validityPeriodMaximumTrips: Int?,
    val price: Double,
    val highlighted: Boolean,
    val displayOrder: Int,
    val tariffSwitchesAfterInMinutes: Int?,
    val maximumDailyTrips: Int?,
    val tariffBeforePrice: Double?,
    val tariffBeforeFraction: Int?,
    val tariffAfterPrice: Double?,
    val tariffAfterFraction: Int?,
    val currencyCode: String,
    val renewable: Boolean
)
