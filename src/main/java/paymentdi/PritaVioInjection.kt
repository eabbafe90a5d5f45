package paymentdi

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** Hands out the app's container to the add-card screen. */
object PritaVioInjection {
    fun di(): DI = EmobilityApplication.instance.di
}
