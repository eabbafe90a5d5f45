/*
 * Builds the five trip photo dialog texts from Android string resources, choosing the set by
 * vehicle type.
 */
package evvaren

import android.content.Context
import dialog.DialogTexts
import strings.DialogStrings
import vehicle.VehicleType

class DialogTextsProvider(private val context: Context) {

    fun createDialogTexts(vehicleType: VehicleType): DialogTexts =
        when (vehicleType) {
            // Car, motorcycle and bicycle share one set of strings. Any other type throws
            // IllegalArgumentException, which propagates out of the caller's showPhotoDialog.
            VehicleType.CAR,
            VehicleType.MOTORCYCLE,
            VehicleType.BICYCLE -> DialogTexts(
                context.getString(DialogStrings.tripPhotoDialogTitle),
                context.getString(DialogStrings.tripPhotoDialogSubtitle),
                context.getString(DialogStrings.secondaryTripPhotoDialogSubtitle),
                context.getString(DialogStrings.tripPhotoDialogPositive),
                context.getString(DialogStrings.tripPhotoDialogNegative)
            )
            else -> throw IllegalArgumentException("Vehicle type ${vehicleType.name} is not supported")
        }
}
