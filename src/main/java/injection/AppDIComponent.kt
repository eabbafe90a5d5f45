package injection

import org.kodein.di.DIAware
import seat.code.emobility.EmobilityApplication

/** The app's container, for the basket. */
val appDIComponent: DIAware get() = EmobilityApplication.instance
