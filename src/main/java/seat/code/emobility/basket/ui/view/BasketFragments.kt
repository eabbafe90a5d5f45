/*
 * Two fragments show the basket's product from an activity-scoped BasketViewModel: one as a
 * one-row pass list, the other as the total price. The shared base class collects the view model's
 * state while the view is at least STARTED. It calls show only when the state holds a product. The
 * typealiases give every product kind the same two fragments.
 */
package seat.code.emobility.basket.ui.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.launchOnLifecycle
import androidx.lifecycle.Lifecycle
import pass.list.PassListAdapter
import pass.list.PassPresentationModel
import resources.R
import viewmodel.BasketViewModel

/** Shows the basket's product of the activity's view model; content and summary differ in the view. */
abstract class BasketProductFragment : Fragment() {
    abstract fun show(product: PassPresentationModel)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to the activity, so the content and summary fragments observe the same view model
        // instance.
        val viewModel = ViewModelProvider(requireActivity())[BasketViewModel::class.java]
        viewLifecycleOwner.launchOnLifecycle(Lifecycle.State.STARTED) {
            // A null product leaves whatever is already displayed.
            viewModel.getStateFlow().collect { state -> state.product?.let(::show) }
        }
    }
}

/** The product, as the pass list shows it. */
class BasketContentFragment : BasketProductFragment() {
    /**
     * Lazy so that the click lambda can refer to the adapter it belongs to; a tapped pass is
     * marked selected in that same adapter.
     */
    private val adapter: PassListAdapter by lazy { PassListAdapter { adapter.selectPass(it) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.basketProduct
            layoutManager = LinearLayoutManager(context)
            // The qualified this picks the fragment's adapter, not RecyclerView's own adapter
            // property.
            adapter = this@BasketContentFragment.adapter
        }

    /**
     * The product is shown as a list with one item.
     */
    override fun show(product: PassPresentationModel) = adapter.updatePasses(listOf(product))

    companion object {
        fun newInstance() = BasketContentFragment()
    }
}

/** What the user pays. */
class BasketSummaryFragment : BasketProductFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { id = R.id.basketTotal }

    override fun show(product: PassPresentationModel) {
        (requireView() as TextView).text = getString(R.string.basket_total, product.price)
    }

    companion object {
        fun newInstance() = BasketSummaryFragment()
    }
}

typealias PassContentFragment = BasketContentFragment
typealias PackContentFragment = BasketContentFragment
typealias SubscriptionContentFragment = BasketContentFragment
typealias PassSummaryFragment = BasketSummaryFragment
typealias PackSummaryFragment = BasketSummaryFragment
typealias SubscriptionSummaryFragment = BasketSummaryFragment
