/*
 * Binds a merge layout that is inflated straight into a caller's parent, so that parent serves as
 * the binding's root. The constructor is private, so inflate is the only way to get a binding.
 */
package widgetbinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of the merge layout layout/toggle_text_button.xml: its views are added to the parent. */
class ToggleTextButtonBinding private constructor(private val rootView: ViewGroup) : ViewBinding {
    val toggleIcon: ImageView = rootView.findViewById(R.id.toggle_icon)
    val toggleText: TextView = rootView.findViewById(R.id.toggle_text)
    val toggleSwitch: SwitchCompat = rootView.findViewById(R.id.toggle_switch)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ToggleTextButtonBinding {
            // Attaching to the parent is required here: merged content has no root of its own, and
            // the three ids are then looked up under the parent.
            inflater.inflate(R.layout.toggle_text_button, parent)
            return ToggleTextButtonBinding(parent)
        }
    }
}
