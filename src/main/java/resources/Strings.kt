package resources

import seat.code.emobility.R

/** Texts of the card list; each takes one value. */
object Strings {
    val cardHolder = R.string.payments_card_holder
    val cardExpiry = R.string.payments_card_expiry
}
