package unpairdi

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** Hands out the app's container to the motorcycle unpairing screen. */
object UnpairMotorcycleInjection {
    fun di(): DI = EmobilityApplication.instance.di
}
