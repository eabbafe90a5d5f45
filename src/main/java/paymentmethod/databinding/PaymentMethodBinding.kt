/*
 * Hand-written view bindings for the saved cards screen, nested as the layouts include each other.
 * The fragment binding inflates the layout, finds the back view and the card list, and binds the
 * included loading layout. The loading binding in turn binds the shimmer card placeholder; only
 * the top binding inflates, and the nested ones wrap views that already exist.
 */
package paymentmethod.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.facebook.shimmer.ShimmerFrameLayout
import paymentmethod.R

/** View binding of layout/fragment_payment_method.xml, written as the generated ones are. */
class PaymentMethodBinding private constructor(private val rootView: View) : ViewBinding {
    val back: View = rootView.findViewById(R.id.back)
    val cards: RecyclerView = rootView.findViewById(R.id.cards)
    /**
     * The included layout's root must carry the paymentMethodLoading id; it is bound once, at
     * construction.
     */
    val paymentMethodLoading = PaymentMethodLoadingBinding.bind(rootView.findViewById(R.id.paymentMethodLoading))

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            PaymentMethodBinding(inflater.inflate(R.layout.fragment_payment_method, parent, attachToParent))
    }
}

/** View binding of layout/payment_method_loading.xml. */
class PaymentMethodLoadingBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Binds the card placeholder included inside the loading layout.
     */
    val cardLoading = CardLoadingBinding.bind(rootView.findViewById(R.id.cardLoading))

    override fun getRoot(): View = rootView

    companion object {
        fun bind(view: View) = PaymentMethodLoadingBinding(view)
    }
}

/** View binding of layout/card_loading.xml. */
class CardLoadingBinding private constructor(private val rootView: ShimmerFrameLayout) : ViewBinding {
    override fun getRoot(): ShimmerFrameLayout = rootView

    companion object {
        /**
         * The cast throws if the included root is not a ShimmerFrameLayout.
         */
        fun bind(view: View) = CardLoadingBinding(view as ShimmerFrameLayout)
    }
}
