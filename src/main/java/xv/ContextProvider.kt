package xv

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** Hands out the app's container to the parking photo screen. */
object ContextProvider {
    fun di(): DI = EmobilityApplication.instance.di
}
