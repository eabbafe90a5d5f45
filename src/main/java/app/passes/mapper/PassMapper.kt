/*
 * Converts API pass models into domain Pass objects, one for one and in list order. Every field is
 * copied unchanged except the status, which becomes the boolean active flag through an exhaustive
 * mapping over Status.
 */
package app.passes.mapper

import passes.domain.Pass
import seat.code.emobility.api.passes.model.PassApiModel
import seat.code.emobility.api.credits.model.Status

internal fun List<PassApiModel>.toPasses(): List<Pass> {
    return map { it.toPass() }
}

/**
 * The when has no else branch, so any new Status value stops this compiling until it is mapped to
 * true or false.
 */
private fun Status.isActive() =
    when (this) {
        Status.ACTIVE -> true
        Status.INACTIVE -> false
    }

private fun PassApiModel.toPass(): Pass {
    return Pass(
        id = id,
        name = name,
        active = status.isActive(),
        purchasableStart = purchasableStart,
        purchasableEnd = purchasableEnd,
        validityPeriodStartsOn = validityPeriodStartsOn,
        validityPeriodDuration = validityPeriodDuration,
        validityPeriodMaximumTrips = validityPeriodMaximumTrips,
        price = price,
        highlighted = highlighted,
        displayOrder = displayOrder,
        tariffSwitchesAfterInMinutes = tariffSwitchesAfterInMinutes,
        maximumDailyTrips = maximumDailyTrips,
        tariffBeforePrice = tariffBeforePrice,
        tariffBeforeFraction = tariffBeforeFraction,
        tariffAfterPrice = tariffAfterPrice,
        tariffAfterFraction = tariffAfterFraction,
        currencyCode = currencyCode,
        renewable = renewable
    )
}
