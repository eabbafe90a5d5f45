/*
 * Looks up the vouchers layout's four views once, in the constructor, which only inflate() can
 * call.
 */
package vouchers.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.viewbinding.ViewBinding
import com.google.android.material.textfield.TextInputLayout
import vouchers.R

/** View binding of layout/vouchers_fragment.xml, written as the generated ones are. */
class FragmentVouchersBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each lookup is assigned to a non-null property, so a layout without one of these ids fails
     * as soon as the binding is built.
     */
    val voucherCode: EditText = rootView.findViewById(R.id.voucherCode)
    val voucherCodeLayout: TextInputLayout = rootView.findViewById(R.id.voucherCodeLayout)
    val addVoucher: View = rootView.findViewById(R.id.addVoucher)
    val back: View = rootView.findViewById(R.id.back)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentVouchersBinding(inflater.inflate(R.layout.vouchers_fragment, parent, attachToParent))
    }
}
