/*
 * Lists the current project's services as buttons. Tapping one stores it as the current service
 * and finishes the hosting activity. The project id is read from ProjectSelection only when
 * loadInto invokes the call lambda, on the IO dispatcher.
 */
package seat.code.emobility.projectserviceselector.ui.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.projectselector.data.ProjectSelection
import seat.code.emobility.projectselector.data.ProjectServiceApiModel
import seat.code.emobility.projectselector.data.ProjectsService
import seat.code.emobility.projectselector.data.loadInto
import seat.code.emobility.projectselector.data.showList

/** The services of the current project; choosing one makes it the current service and finishes. */
internal class ProjectServiceSelectorFragment : Fragment(R.layout.fragment_project_list) {
    private val service: ProjectsService by EmobilityApplication.instance.di.instance()
    private val selection: ProjectSelection by EmobilityApplication.instance.di.instance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no stored project, an empty string is passed as the project id.
        loadInto({ service.getServices(selection.projectId.orEmpty()) }) { services ->
            view.showList(R.string.project_service_selector_title, services, ProjectServiceApiModel::name) {
                selection.serviceId = it.id
                // Finishing returns to whatever started this activity, and the chosen project
                // stays stored.
                requireActivity().finish()
            }
        }
    }

    companion object {
        fun newInstance() = ProjectServiceSelectorFragment()
    }
}
