package fragmenthost

import androidx.fragment.app.Fragment
import base.SingleFragmentActivity

/** Activity that shows one fragment, its content fragment. */
abstract class FragmentHostActivity : SingleFragmentActivity() {
    abstract fun getContentFragment(): Fragment

    final override fun createFragment(): Fragment = getContentFragment()
}
