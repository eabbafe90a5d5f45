/*
 * Binds the footer item layout and gives its root as footerView; inflate has no defaults, so
 * callers pass the parent and attach flag explicitly.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/item_footer.xml, written as the generated ones are. */
class FooterItemBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The same object as the root, so no lookup is done.
     */
    val footerView: View = rootView

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FooterItemBinding(inflater.inflate(R.layout.item_footer, parent, attachToParent))
    }
}
