/*
 * Loads the projects and shows only the first one's name as the title. After that project arrives,
 * it enables the continue button, which saves the project as current and opens
 * ProjectServiceSelectorActivity. Any further projects in the list are ignored.
 */
package seat.code.emobility.projectselector.ui.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.projectselector.data.ProjectSelection
import seat.code.emobility.projectselector.data.ProjectsService
import seat.code.emobility.projectselector.data.loadInto
import seat.code.emobility.projectserviceselector.ui.view.ProjectServiceSelectorActivity

/** The one project of the app and a continue button that makes it current and opens its services. */
internal class SingleProjectFragment : Fragment(R.layout.fragment_single_project) {
    private val service: ProjectsService by EmobilityApplication.instance.di.instance()
    private val selection: ProjectSelection by EmobilityApplication.instance.di.instance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadInto(service::getProjects) { projects ->
            val project = projects.firstOrNull() ?: return@loadInto
            view.findViewById<TextView>(R.id.project_list_title).text = project.name
            view.findViewById<View>(R.id.project_continue).apply {
                isEnabled = true
                setOnClickListener {
                    // Saving the id also clears any stored service (see ProjectSelection) before
                    // the service screen opens.
                    selection.projectId = project.id
                    startActivity(Intent(requireContext(), ProjectServiceSelectorActivity::class.java))
                }
            }
        }
    }

    companion object {
        fun newInstance() = SingleProjectFragment()
    }
}
