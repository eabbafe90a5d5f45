/*
 * Shows the saved payment cards, with a shimmering placeholder while they load, as the passive
 * view of PaymentMethodPresenter. The fragment builds the list, attaches itself and asks the
 * presenter to load. The presenter then drives the screen back through the View callbacks. Back
 * presses, footer clicks and retry choices are all forwarded to the presenter.
 */
package paymentmethod.ui

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.ratings.adapter.RatingAdapter
import cards.CardRating
import common.Lifecycles
import common.closeView
import navigation.BackPressHandler
import ui.BindingFragment
import extensions.hide
import extensions.show
import org.kodein.di.instance
import paymentmethod.R
import paymentmethod.databinding.CardLoadingBinding
import paymentmethod.databinding.PaymentMethodBinding
import paymentmethod.databinding.PaymentMethodLoadingBinding
import paymentmethod.di.paymentMethodDI
import navigation.NavCommand
import paymentmethod.presentation.PaymentMethodPresenter
import ui.decoration.SpacingItemDecoration

class PaymentMethodFragment :
    BindingFragment<PaymentMethodBinding>(R.layout.fragment_payment_method),
    PaymentMethodPresenter.View,
    BackPressHandler {

    private val presenter: PaymentMethodPresenter by paymentMethodDI.instance()
    private val navigate: (Context?, (String) -> NavCommand) -> Unit by paymentMethodDI.instance()
    private lateinit var adapter: RatingAdapter
    private lateinit var paymentMethodLoadingBinding: PaymentMethodLoadingBinding
    private lateinit var cardLoadingBinding: CardLoadingBinding

    /**
     * Keeps the nested loading layout and its shimmer card so that showLoading and showCards can
     * toggle them directly.
     */
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): PaymentMethodBinding {
        return PaymentMethodBinding.inflate(inflater, container, false).also { binding ->
            paymentMethodLoadingBinding = binding.paymentMethodLoading
            cardLoadingBinding = binding.paymentMethodLoading.cardLoading
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // The lateinit adapter must exist before attach, because the presenter may call
        // showPaymentCards, which reads the adapter.
        setupCardList()
        presenter.attach(view = this, isNewInstance = savedInstanceState == null)
    }

    override fun onResumed() {
        presenter.load()
    }

    override fun showCards() {
        binding.cards.show()
        paymentMethodLoadingBinding.root.hide()
        cardLoadingBinding.root.stopShimmer()
    }

    override fun showPaymentCards(cards: List<CardRating>) {
        adapter.setRatings(cards)
    }

    /**
     * This mirrors showCards: the placeholder is shown and its shimmer started while the list is
     * hidden, and showCards reverses all three steps.
     */
    override fun showLoading() {
        paymentMethodLoadingBinding.root.show()
        cardLoadingBinding.root.startShimmer()
        binding.cards.hide()
    }

    override fun setupBackButton() {
        // The closure holds this value, so each call to setupBackButton starts a new listener with
        // no earlier click recorded.
        var lastClickTime = 0L
        binding.back.setOnClickListener {
            // Ignore clicks within a second of the last handled one
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000L) {
                // For example, a click at 5000 ms is handled and stored here. One at 5800 ms is
                // dropped because 800 is not above 1000, and one at 6001 ms passes. A gap of
                // exactly 1000 ms is also dropped.
                lastClickTime = SystemClock.elapsedRealtime()
                presenter.goBack()
            }
        }
    }

    /**
     * Always returns true and leaves the system back action to the presenter's goBack, the same
     * path the on-screen back button takes.
     */
    override fun onBackPressed(): Boolean {
        presenter.goBack()
        return true
    }

    private fun setupCardList() {
        with(binding) {
            val linearLayoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false,
            )
            // toInt truncates the dimensions to whole pixels. A spanCount of 1 matches the
            // single-column vertical layout above.
            val itemDecoration = SpacingItemDecoration(
                horizontalSpace = resources.getDimension(R.dimen.card_spacing_horizontal).toInt(),
                verticalSpace = resources.getDimension(R.dimen.card_spacing_vertical).toInt(),
                spanCount = 1,
            )

            adapter = RatingAdapter(onFooterClicked = {
                presenter.addCard()
            })

            cards.layoutManager = linearLayoutManager
            cards.addItemDecoration(itemDecoration)
            cards.adapter = adapter
        }
    }

    override fun navigateTo(command: (String) -> NavCommand) {
        navigate(context, command)
    }

    override fun close() {
        closeView()
    }

    override fun onRetry() {
        Lifecycles.showRetryDialog(
            this,
            onRetryClick = { presenter.load() },
            onCloseClick = { presenter.goBack() },
        )
    }

    companion object {
        fun newInstance() = PaymentMethodFragment()
    }
}
