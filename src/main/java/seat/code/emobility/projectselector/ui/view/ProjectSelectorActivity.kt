/*
 * Hosts project selection. onCreate inflates the view binding and makes its root the content view.
 * It then places either a multi-project or a single-project fragment in fragment_container, based
 * on the current environment's flag. Finally it registers a back-press action that calls
 * handleProjectSelectorBack.
 */
package seat.code.emobility.projectselector.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import environment.Environment
import backnavigation.handleProjectSelectorBack
import databinding.ActivityProjectSelectorBinding
import projectselector.R
import uiextensions.addFragment
import uiextensions.addOnBackPressedAction
import extensions.FragmentTags

internal class ProjectSelectorActivity : AppCompatActivity(R.layout.activity_project_selector) {

    /**
     * NONE skips locking, since the binding is only read from onCreate on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityProjectSelectorBinding.inflate(layoutInflater)
    }

    private fun setupOnBackPressed() {
        addOnBackPressedAction(this) { handleProjectSelectorBack() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        addMultiProjectFragment()
        setupOnBackPressed()
    }

    /**
     * Adds the multi- or single-project fragment, unless one of that type is already present.
     */
    private fun addMultiProjectFragment() {
        with(supportFragmentManager) {
            // The flag is read on every onCreate, so the chosen branch reflects the environment at
            // creation time, including after the activity is recreated.
            when (Environment.current().isMultiProjectEnabled()) {
                true -> {
                    val fragment = findFragmentByTag(FragmentTags.tagOf(MultiProjectFragment::class))
                    // An is-check rather than a null check also adds a new fragment when the tag
                    // belongs to a fragment of some other type.
                    if (fragment !is MultiProjectFragment) {
                        addFragment(
                            this,
                            R.id.fragment_container,
                            MultiProjectFragment.newInstance()
                        )
                    }
                }

                false -> {
                    val fragment = findFragmentByTag(FragmentTags.tagOf(SingleProjectFragment::class))
                    if (fragment !is SingleProjectFragment) {
                        addFragment(
                            this,
                            R.id.fragment_container,
                            SingleProjectFragment.newInstance()
                        )
                    }
                }
            }
        }
    }
}
