package creditsdomain

/** Why the packs could not be had. */
sealed class CreditsError {
    object Unknown : CreditsError()
}

/** A pack of credits on sale. */
data class CreditsPack(
    val id: String,
    val name: String,
    val credits: Int,
    val price: Double,
    val currencyCode: String,
    val active: Boolean
)

/** Why buying a pack failed: the payment was declined, the backend could not be reached, or it failed. */
enum class PurchaseError { Declined, Network, Server }
