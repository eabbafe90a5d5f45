/*
 * The Application subclass that owns the Kodein container, built from the api, session, screens,
 * payments, ride and basket modules. In onCreate it publishes itself as a static instance.
 */
package seat.code.emobility

import android.app.Application
import modules.apiModule
import modules.sessionModule
import org.kodein.di.DI
import org.kodein.di.DIAware
import paymentdi.paymentsModule
import seat.code.emobility.ride.rideModule
import seat.code.emobility.basket.basketModule
import ui.screensModule

/** The app: it creates the one Kodein container that every screen and DI holder hands out. */
class EmobilityApplication : Application(), DIAware {
    /**
     * DI.lazy builds the container on first access rather than when the application object is
     * constructed.
     */
    override val di: DI by DI.lazy {
        import(apiModule)
        import(sessionModule(this@EmobilityApplication))
        import(screensModule)
        import(paymentsModule)
        import(rideModule(this@EmobilityApplication))
        import(basketModule)
    }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this line runs throws.
        instance = this
    }

    companion object {
        lateinit var instance: EmobilityApplication
            private set
    }
}
