package backnavigation

import androidx.fragment.app.FragmentActivity

/** Back in the project selector: the previous step, or leaving the selector. */
fun FragmentActivity.handleProjectSelectorBack() {
    if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else finish()
}
