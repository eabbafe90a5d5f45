/*
 * Binds the project selector layout, whose root is itself the FrameLayout that serves as fragment
 * container, so no child lookup is done.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/activity_project_selector.xml, written as the generated ones are. */
class ActivityProjectSelectorBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    val fragmentContainer: FrameLayout = rootView

    override fun getRoot(): FrameLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityProjectSelectorBinding(inflater.inflate(R.layout.activity_project_selector, null, false) as FrameLayout)
    }
}
