package vouchers.di

import org.kodein.di.DI
import seat.code.emobility.EmobilityApplication

/** The app's container, for the vouchers screen. */
fun vouchersInjector(): DI = EmobilityApplication.instance.di
