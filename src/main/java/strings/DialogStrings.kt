/*
 * Collects the string resource ids for the parking photo request dialog and its photo error
 * dialog.
 */
package strings

import seat.code.emobility.R

/** String ids of the parking photo dialogs. */
object DialogStrings {
    val tripPhotoDialogTitle = R.string.trip_photo_dialog_title
    val tripPhotoDialogSubtitle = R.string.trip_photo_dialog_subtitle
    val secondaryTripPhotoDialogSubtitle = R.string.secondary_trip_photo_dialog_subtitle
    val tripPhotoDialogPositive = R.string.trip_photo_dialog_positive
    val tripPhotoDialogNegative = R.string.trip_photo_dialog_negative
    /**
     * The next three ids belong to the dialog shown when the photo fails.
     */
    val PHOTO_ERROR_TITLE = R.string.photo_error_title
    val PHOTO_ERROR_SUBTITLE = R.string.photo_error_subtitle
    val PHOTO_ERROR_POSITIVE = R.string.photo_error_positive
}
