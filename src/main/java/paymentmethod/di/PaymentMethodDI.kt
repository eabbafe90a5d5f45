package paymentmethod.di

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** The app's container, for the payment methods screen. */
val paymentMethodDI: DI get() = EmobilityApplication.instance.di
