/*
 * Holds the shared Kodein container built from apiModule; because it is a var, it can be
 * reassigned.
 */
package seat.code.emobility.api.di

import modules.apiModule
import org.kodein.di.DI

var apiComponent: DI = DI {
    import(apiModule)
}
