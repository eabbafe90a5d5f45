/*
 * Wraps the inflated basket layout and gives its toolbar, loading view, vouchers container,
 * confirm button layout and confirmation button as fields, each looked up once when the binding is
 * built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import seat.code.emobility.R

/** View binding of layout/activity_basket.xml, written as the generated ones are. */
class ActivityBasketBinding private constructor(private val rootView: View) : ViewBinding {
    val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
    val loading: View = rootView.findViewById(R.id.loading)
    val vouchersFragment: View = rootView.findViewById(R.id.vouchersFragment)
    val confirmButtonLayout: View = rootView.findViewById(R.id.confirmButtonLayout)
    val confirmationButton: Button = rootView.findViewById(R.id.confirmationButton)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflates with no parent and without attaching, so root-level layout attributes get no
         * parent to apply to, and the caller must add getRoot() to a view hierarchy itself.
         */
        fun inflate(inflater: LayoutInflater) = ActivityBasketBinding(inflater.inflate(R.layout.activity_basket, null, false))
    }
}
