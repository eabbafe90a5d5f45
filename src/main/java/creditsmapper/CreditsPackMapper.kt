package creditsmapper

import creditsdomain.CreditsPack
import creditsui.CreditPackUi
import java.util.Locale

/** Packs as the credits screen shows them. */
class CreditsPackMapper {
    fun map(packs: List<CreditsPack>): List<CreditPackUi> = packs.map {
        CreditPackUi(it.id, it.name, it.credits, String.format(Locale.US, "%.2f %s", it.price, it.currencyCode))
    }
}
