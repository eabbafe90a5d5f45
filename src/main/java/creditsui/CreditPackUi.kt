package creditsui

/** A pack as the credits screen shows it. */
data class CreditPackUi(val packId: String, val name: String, val credits: Int, val price: String)
