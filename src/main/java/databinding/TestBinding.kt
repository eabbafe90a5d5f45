/*
 * Binds the test activity layout and gives only its root, since no view in it is looked up.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.lordabex.onboarding.R

/** View binding of layout/activity_test.xml, written as the generated ones are. */
class TestBinding private constructor(private val rootView: View) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        /**
         * Parent and attach flag default to null and false, giving a detached root.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            TestBinding(inflater.inflate(R.layout.activity_test, parent, attachToParent))
    }
}
