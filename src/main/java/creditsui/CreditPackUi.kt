package creditsui

/** A pack as the credits screen shows it. */
data class CreditPackUi(val packId: String, val title: String, val price: String)
