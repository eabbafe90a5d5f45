/*
 * A hand-written view binding for unpair_motorcycle. inflate builds the view, and the unpair
 * button is looked up once at construction.
 */
package unpairdatabinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/unpair_motorcycle.xml, written as the generated ones are. */
class UnpairMotorcycleBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The lookup runs in the constructor, and a layout without this id makes construction throw
     * because the property is not nullable.
     */
    val unpair: Button = rootView.findViewById(R.id.unpair)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            UnpairMotorcycleBinding(inflater.inflate(R.layout.unpair_motorcycle, parent, attachToParent))
    }
}
