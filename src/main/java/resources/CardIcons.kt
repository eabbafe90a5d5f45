/*
 * Drawable resource ids of the card brand icons, plus a generic one, gathered in one object.
 */
package resources

import seat.code.emobility.R

/** Icons of the card types. */
object CardIcons {
    val generic = R.drawable.ic_card_generic
    val diners = R.drawable.ic_card_diners
    val visa = R.drawable.ic_card_visa
    val mastercard = R.drawable.ic_card_mastercard
}
