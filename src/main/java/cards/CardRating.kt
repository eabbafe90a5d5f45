/*
 * Defines the card network enum and a saved card's id, holder and expiry.
 */
package cards

import java.util.Date

enum class CardType { AMEX, DINERS, JCB, PRIVADA, VISA, MASTERCARD, UPI, GENERIC, UNKNOWN }

/** A saved payment card. */
data class CardRating(
    val id: String,
    val cardType: CardType,
    val holderName: String,
    val expiryDate: Date
)
