package injection

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** Hands out the app's container to the registration's card step. */
object PaymentAddMethodInjector {
    fun container(): DI = EmobilityApplication.instance.di
}
