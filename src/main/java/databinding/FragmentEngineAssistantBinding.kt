/*
 * Binds the engine assistant fragment layout and gives its one switch, looked up once from the
 * inflated root; inflate takes parent and attach flag with no defaults.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/fragment_engine_assistant.xml, written as the generated ones are. */
class FragmentEngineAssistantBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The only view this binding gives besides the root.
     */
    val engineAssistantSwitch: SwitchCompat = rootView.findViewById(R.id.engine_assistant_switch)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentEngineAssistantBinding(inflater.inflate(R.layout.fragment_engine_assistant, parent, attachToParent))
    }
}
