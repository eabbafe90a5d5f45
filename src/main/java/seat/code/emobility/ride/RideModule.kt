/*
 * A Kodein module that binds the ride features' objects to the application. Singletons are built
 * once per container, while providers build a new object on each request. The argument-less
 * instance() calls are resolved by type from bindings in the same container, such as Retrofit,
 * which is not bound here.
 */
package seat.code.emobility.ride

import android.app.Application
import evvaren.DialogTextsProvider
import evvaren.ParkingImagePresenter
import org.kodein.di.DI
import org.kodein.di.bindProvider
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import pairing.MotorcyclePairing
import permissions.PermissionsChecker
import retrofit2.Retrofit
import seat.code.emobility.engineassistant.presentation.EngineAssistantPresenter
import seat.code.emobility.engineassistant.presentation.EngineAssistantSettings
import seat.code.emobility.projectselector.data.ProjectSelection
import seat.code.emobility.projectselector.data.ProjectsService
import unpairpresentation.UnpairMotorcyclePresenter
import usecase.ParkingImageService
import usecase.PostParkingImageUseCase

/** The ride screens: parking photo, motorcycle unpairing, engine assistant, project and service choice. */
fun rideModule(application: Application) = DI.Module("ride") {
    bindSingleton { PermissionsChecker(application) }
    bindProvider { PostParkingImageUseCase(instance<Retrofit>().create(ParkingImageService::class.java)) }
    // Three of the four arguments are resolved from the container by type; only the dialog texts
    // are built here.
    bindProvider { ParkingImagePresenter(instance(), DialogTextsProvider(application), instance(), instance()) }
    bindProvider { UnpairMotorcyclePresenter(MotorcyclePairing(application)) }
    bindProvider { EngineAssistantPresenter(EngineAssistantSettings(application)) }
    bindSingleton { instance<Retrofit>().create(ProjectsService::class.java) }
    bindProvider { ProjectSelection(application) }
}
