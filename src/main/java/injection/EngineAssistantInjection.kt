package injection

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** Hands out the app's container to the engine assistant screen. */
fun engineAssistantDI(): DI = EmobilityApplication.instance.di
