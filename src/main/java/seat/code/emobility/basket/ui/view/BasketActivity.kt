/*
 * Shows the basket for a pass, pack or subscription whose identifier comes from a query parameter
 * of the launch URI. That identifier picks a fetch intent for BasketViewModel and a matching pair
 * of content and summary fragments. Two collectors link the view model back to the screen: one
 * draws each basket state into the views, the other turns one-off navigation events into dialogs,
 * a snackbar or finishing the activity. The toolbar, the confirm button and dialog dismissals send
 * view intents back, so the view model decides what happens next.
 */
package seat.code.emobility.basket.ui.view

import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import databinding.ActivityBasketBinding
import dialog.DialogConfig
import extensions.launchOnLifecycle
import extensions.FragmentTags
import fragments.add
import injection.appDIComponent
import kotlinx.coroutines.launch
import model.BasketNavigationEvent
import model.BasketViewIntent
import model.ProductType
import org.kodein.di.DI
import org.kodein.di.DIAware
import org.kodein.di.android.x.viewmodel.viewModel
import resources.R
import snackbar.AquaboardSnackbar
import viewmodel.BasketViewModel
import vouchers.ui.VouchersFragment

internal class BasketActivity : AppCompatActivity(R.layout.activity_basket), DIAware {

    /**
     * Built lazily, so appDIComponent is first read when the viewModel delegate or other injection
     * resolves a dependency.
     */
    override val di: DI by lazy { appDIComponent.di }

    /**
     * The NONE mode skips locking and assumes all access happens on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityBasketBinding.inflate(layoutInflater) }
    private val viewModel: BasketViewModel by viewModel()

    private fun getTagName() = BasketActivity::class.java.name

    /**
     * Checks pass, then pack, then subscription, the same order dispatchInitialIntent uses, so the
     * fragments always match the product being fetched. Each branch fills the same two containers,
     * framePasswords and frameVouchers.
     */
    private fun addInitialFragments() {
        if (getBasketPassId() != null) {
            supportFragmentManager.add(
                containerViewId = R.id.framePasswords,
                f = PassContentFragment.newInstance()
            )
            supportFragmentManager.add(
                containerViewId = R.id.frameVouchers,
                f = PassSummaryFragment.newInstance()
            )
        } else if (getBasketPackId() != null) {
            supportFragmentManager.add(
                containerViewId = R.id.framePasswords,
                f = PackContentFragment.newInstance()
            )
            supportFragmentManager.add(
                containerViewId = R.id.frameVouchers,
                f = PackSummaryFragment.newInstance()
            )
        } else if (getBasketSubscriptionId() != null) {
            supportFragmentManager.add(
                containerViewId = R.id.framePasswords,
                f = SubscriptionContentFragment.newInstance()
            )
            supportFragmentManager.add(
                containerViewId = R.id.frameVouchers,
                f = SubscriptionSummaryFragment.newInstance()
            )
        }
    }

    /**
     * Each getter reads the intent's URI again on every call and gives null when there is no data
     * or the parameter is absent. For example, "?basketPackId=42" yields "42" here and null from
     * the other two getters.
     */
    private fun getBasketPackId() =
        intent?.data?.getQueryParameter("basketPackId")

    private fun getBasketPassId() =
        intent?.data?.getQueryParameter("basketPassId")

    private fun getBasketSubscriptionId() =
        intent?.data?.getQueryParameter("basketSubscriptionId")

    /**
     * When several identifiers are present, only the first in pass, pack, subscription order is
     * fetched. With none, error throws an IllegalStateException from onCreate and the activity
     * crashes.
     */
    private fun dispatchInitialIntent() {
        val passId = getBasketPassId()
        val packId = getBasketPackId()
        val subscriptionId = getBasketSubscriptionId()

        when {
            passId != null -> viewModel.dispatchIntent(BasketViewIntent.FetchPass(passId))
            packId != null -> viewModel.dispatchIntent(BasketViewIntent.FetchPack(packId))
            subscriptionId != null -> viewModel.dispatchIntent(BasketViewIntent.FetchSubscription(subscriptionId))
            else -> error("Basket needs a product identifier to be used.")
        }
    }

    private fun initStateObservers() {
        // The state collector is tied to the STARTED state through launchOnLifecycle, while the
        // event collector below runs in lifecycleScope.
        launchOnLifecycle(Lifecycle.State.STARTED) {
            viewModel
                .getStateFlow()
                .collect { state ->
                    binding.run {
                        // The loading indicator is also set by the VouchersFragment callback, so
                        // whichever of the two writes last wins.
                        loading.isVisible = state.isLoading
                        confirmationButton.isEnabled = state.isConfirmationEnabled

                        // Called on every state emission. The tag lookup inside keeps the vouchers
                        // fragment from being added twice.
                        showVouchersFragment(isVisible = state.areVouchersVisible)
                        confirmButtonLayout.isVisible = !state.isLoading

                        // Only SUBSCRIPTION gets the continue label. Every other product type gets
                        // the buy label.
                        val confirmButtonText = when (state.productType) {
                            ProductType.SUBSCRIPTION -> R.string.continueButton
                            else -> R.string.buyButton
                        }
                        confirmationButton.text = getString(confirmButtonText)
                    }
                }
        }

        // This collector lives until the activity is destroyed, so it receives events even while
        // the screen is stopped.
        lifecycleScope.launch {
            viewModel
                .getNavigationEventFlow()
                .collect { event ->
                    when (event) {
                        BasketNavigationEvent.Finish -> finish()
                        // Unlike finish, finishAffinity also closes the activities below this one
                        // in the task that share its affinity.
                        BasketNavigationEvent.FinishAffinity -> finishAffinity()
                        // The three error events use the error dialog, which reports
                        // ConfirmErrorAlert on dismissal. The remaining dialog events use the info
                        // dialog, which reports ConfirmInfoAlert.
                        BasketNavigationEvent.VoucherCodeExpiredError -> {
                            showErrorDialog(titleRes = R.string.voucherCodeExpired, subtitleRes = R.string.voucherCodeExpiredAlert)
                        }
                        BasketNavigationEvent.SubscriptionAlreadyExistsError -> {
                            showErrorDialog(titleRes = R.string.subscriptionAlreadyExist, subtitleRes = R.string.subscriptionAlreadyExistAlert)
                        }
                        BasketNavigationEvent.GenericError -> {
                            showErrorDialog(titleRes = R.string.errorGenericTitle, subtitleRes = R.string.errorGenericSubtitle)
                        }
                        BasketNavigationEvent.PaymentCanceled -> {
                            showInfoDialog(title = R.string.paymentCanceledTitle, subtitle = R.string.paymentCanceledSubtitle)
                        }
                        BasketNavigationEvent.PaymentFailed -> {
                            showInfoDialog(title = R.string.errorPaymentFailedTitle, subtitle = R.string.errorPaymentFailedSubtitle)
                        }
                        BasketNavigationEvent.CheckoutError -> {
                            showInfoDialog(title = R.string.checkoutErrorTitle, subtitle = R.string.checkoutErrorSubtitle)
                        }
                        BasketNavigationEvent.PackOverlap -> {
                            showInfoDialog(title = R.string.packOverlapTitle, subtitle = R.string.packOverlapSubtitle)
                        }
                        BasketNavigationEvent.OutOfStock -> {
                            showInfoDialog(title = R.string.checkoutErrorTitle, subtitle = R.string.checkoutErrorSubtitleOutOfStock)
                        }
                        BasketNavigationEvent.TimeOfSaleExpired -> {
                            showInfoDialog(title = R.string.checkoutErrorTitle, subtitle = R.string.checkoutErrorSubtitleTimeOfSaleExpired)
                        }
                        BasketNavigationEvent.TimeOfSalePaused -> {
                            showInfoDialog(title = R.string.checkoutErrorTitle, subtitle = R.string.checkoutErrorSubtitleTimeOfSalePaused)
                        }
                        BasketNavigationEvent.VouchersCodeMissing -> {
                            showInfoDialog(title = R.string.vouchersCodeMissingTitle, subtitle = R.string.vouchersCodeMissingAlert)
                        }
                        is BasketNavigationEvent.VoucherRemoved -> showVoucherCodeSnackbar(voucherCode = event.voucherCode)
                    }
                }
        }
    }

    private fun initListeners() {
        binding.run {
            toolbar.setNavigationOnClickListener {
                // The back arrow sends the same intent as closing an info dialog, so the view
                // model handles both the same way.
                viewModel.dispatchIntent(BasketViewIntent.ConfirmInfoAlert)
            }
            // Clicks within a second of the last accepted one are ignored
            var lastClickTime = 0L
            // lastClickTime is a local captured by this listener, so it starts again at zero
            // whenever onCreate runs again. Example: after a click accepted at 5000 ms, a click at
            // 5800 ms is dropped and one at 6001 ms is accepted.
            confirmationButton.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickTime > 1_000) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    viewModel.dispatchIntent(BasketViewIntent.ConfirmPayment)
                }
            }
        }
    }

    /**
     * Passes cancelable = false, so the trailing lambda, which reports the dismissal to the view
     * model, is the way the dialog is closed.
     */
    private fun showErrorDialog(@StringRes titleRes: Int, @StringRes subtitleRes: Int) {
        val dialog = DialogConfig.newBasicDialog(
            icon = R.drawable.icon_error,
            iconTintColor = R.color.aquaboard_error,
            title = getString(titleRes),
            description = getString(subtitleRes),
            dismissText = getString(R.string.closeButton),
            cancelable = false
        ) {
            viewModel.dispatchIntent(BasketViewIntent.ConfirmErrorAlert)
        }
        // Both dialog types use the activity's class name as their fragment tag.
        dialog.show(supportFragmentManager, getTagName())
    }

    private fun showInfoDialog(@StringRes title: Int, @StringRes subtitle: Int) {
        val dialog = DialogConfig.newBasicDialog(
            icon = R.drawable.icon_info,
            iconTintColor = R.color.aquaboard_primary,
            title = getString(title),
            description = getString(subtitle),
            dismissText = getString(R.string.closeButton),
            cancelable = false
        ) {
            viewModel.dispatchIntent(BasketViewIntent.ConfirmInfoAlert)
        }
        dialog.show(supportFragmentManager, getTagName())
    }

    /**
     * The voucher code is formatted into the voucherRemoved string, and the snackbar is anchored
     * to the root view.
     */
    private fun showVoucherCodeSnackbar(voucherCode: String) {
        AquaboardSnackbar.make(
            anchorView = binding.root,
            message = getString(R.string.voucherRemoved, voucherCode),
        ).show()
    }

    /**
     * Adds the fragment the first time vouchers become visible. Later toggles only change the
     * container's visibility, so a hidden fragment stays attached and keeps its state.
     */
    private fun showVouchersFragment(isVisible: Boolean) {
        if (isVisible) {
            // Looks the fragment up under the tag FragmentTags gives VouchersFragment. A missing
            // fragment, or one of another type under that tag, counts as absent.
            val vouchersHeaderFragment = supportFragmentManager.findFragmentByTag(
                FragmentTags.tagOf(VouchersFragment::class)
            ) as? VouchersFragment
            if (vouchersHeaderFragment == null) {
                supportFragmentManager.add(
                    containerViewId = R.id.vouchersHeaderContainer,
                    f = VouchersFragment.newInstance { isLoading ->
                        binding.loading.isVisible = isLoading
                    }
                )
            }
        }
        binding.vouchersFragment.isVisible = isVisible
    }

    /**
     * Collectors start before the initial fetch is dispatched. The fetch is dispatched before
     * fragments are added, so a missing identifier fails before any fragment is added. A recreated
     * activity keeps the fragments it restores.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view inflated through binding replaces the layout passed to the constructor, so
        // views are only reached through binding.
        setContentView(binding.root)
        initStateObservers()
        initListeners()
        dispatchInitialIntent()
        if (savedInstanceState == null) addInitialFragments()
    }
}
