/*
 * Hand-written view binding for the add-payment-method layout. inflate creates the view, and
 * construction looks up the web view and the close button once, so callers use fields instead of
 * repeated lookups.
 */
package paymentdatabinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewbinding.ViewBinding
import pritavio.R

/** View binding of layout/payment_add_method.xml, written as the generated ones are. */
class PritaVioBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The fields are non-null, so a missing id in the layout fails here at construction.
     */
    val webView: WebView = rootView.findViewById(R.id.webView)
    val close: View = rootView.findViewById(R.id.close)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            PritaVioBinding(inflater.inflate(R.layout.payment_add_method, parent, attachToParent))
    }
}
