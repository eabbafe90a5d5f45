package injection

import org.kodein.di.DIAware
import seat.code.emobility.EmobilityApplication

/** Hands out the app's container to the subscription screens. */
object SubscriptionsDiHolder {
    fun diAware(): DIAware = EmobilityApplication.instance
}
