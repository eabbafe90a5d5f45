/*
 * Lists the projects as buttons in fragment_project_list. Tapping one saves it as the current
 * project and opens ProjectServiceSelectorActivity. The projects service and the selection are
 * resolved lazily from the application's Kodein container on first use. Loading and drawing go
 * through loadInto and showList.
 */
package seat.code.emobility.projectselector.ui.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.projectselector.data.ProjectApiModel
import seat.code.emobility.projectselector.data.ProjectSelection
import seat.code.emobility.projectselector.data.ProjectsService
import seat.code.emobility.projectselector.data.loadInto
import seat.code.emobility.projectselector.data.showList
import seat.code.emobility.projectserviceselector.ui.view.ProjectServiceSelectorActivity

/** The projects to choose from; choosing one makes it the current project and opens its services. */
internal class MultiProjectFragment : Fragment(R.layout.fragment_project_list) {
    private val service: ProjectsService by EmobilityApplication.instance.di.instance()
    private val selection: ProjectSelection by EmobilityApplication.instance.di.instance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The call runs off the main thread inside the view lifecycle. A failed load never reaches
        // showList, so no buttons are added and the title shows the error text instead.
        loadInto(service::getProjects) { projects ->
            view.showList(R.string.project_selector_title, projects, ProjectApiModel::name) { choose(it) }
        }
    }

    private fun choose(project: ProjectApiModel) {
        selection.projectId = project.id
        startActivity(Intent(requireContext(), ProjectServiceSelectorActivity::class.java))
    }

    companion object {
        fun newInstance() = MultiProjectFragment()
    }
}
