/*
 * Holds two bindings for pass lists: one for a header row with a title and subtitle, and one for a
 * pass row with its card, promoted title, name, price, trips info, description and renewable chip.
 * Each looks up its views once when built, and each can only be created through its inflate
 * function, since the constructor is private.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/item_pass_header.xml, written as the generated ones are. */
class PassHeaderBinding private constructor(private val rootView: View) : ViewBinding {
    val title: TextView = rootView.findViewById(R.id.title)
    val subtitle: TextView = rootView.findViewById(R.id.subtitle)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            PassHeaderBinding(inflater.inflate(R.layout.item_pass_header, parent, attachToParent))
    }
}

/** View binding of layout/item_pass.xml. */
class PassItemBinding private constructor(private val rootView: View) : ViewBinding {
    val card: View = rootView.findViewById(R.id.card)
    val promotedTitle: TextView = rootView.findViewById(R.id.promotedTitle)
    val passName: TextView = rootView.findViewById(R.id.passName)
    val price: TextView = rootView.findViewById(R.id.price)
    val tripsInfo: TextView = rootView.findViewById(R.id.tripsInfo)
    val passDescription: TextView = rootView.findViewById(R.id.passDescription)
    /**
     * Typed as plain View, so only View members such as visibility are reachable without a cast.
     */
    val renewableChip: View = rootView.findViewById(R.id.renewableChip)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            PassItemBinding(inflater.inflate(R.layout.item_pass, parent, attachToParent))
    }
}
