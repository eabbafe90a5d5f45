/*
 * Fills the FragmentHostActivity base class with the project service selector by returning
 * ProjectServiceSelectorFragment.newInstance() as its content fragment.
 */
package seat.code.emobility.projectserviceselector.ui.view

import androidx.fragment.app.Fragment
import fragmenthost.FragmentHostActivity

/**
 * Activity hosting the project service selector. */
internal class ProjectServiceSelectorActivity : FragmentHostActivity() {

    override fun getContentFragment(): Fragment {
        return ProjectServiceSelectorFragment.newInstance()
    }
}
