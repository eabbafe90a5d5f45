/*
 * Binds the rating item layout and gives a card image and text views for card holder and expiry,
 * each looked up once from the inflated root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/item_rating.xml, written as the generated ones are. */
class RatingItemBinding private constructor(private val rootView: View) : ViewBinding {
    val cardImage: ImageView = rootView.findViewById(R.id.cardImage)
    val cardHolderText: TextView = rootView.findViewById(R.id.cardHolderText)
    val cardExpiryText: TextView = rootView.findViewById(R.id.cardExpiryText)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Takes parent and attach flag with no defaults, so each caller states whether the row is
         * added to the parent right away.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            RatingItemBinding(inflater.inflate(R.layout.item_rating, parent, attachToParent))
    }
}
