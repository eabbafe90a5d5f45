/*
 * Drives the credits purchase screen. When a view attaches, it loads the credit packs. It then
 * shows the packs mapped to UI models, an empty state, or an error. Taps on close, pack selection
 * and purchase confirmation are each tracked through Analytics before the view is updated. Loading
 * and purchasing both run inside launch blocks and pass their use-case calls through execute.
 * Every view call goes through the nullable view, so it is skipped when no view is attached.
 */
package app.credits.presentation

import common.result.Result
import creditsdomain.CreditsError
import creditsdomain.CreditsPack
import creditsdomain.PurchaseError
import creditsusecases.GetCreditPacksUseCase
import creditsusecases.PurchaseCreditsPackUseCase
import events.ClickEvent
import creditsmapper.CreditsPackMapper
import creditsui.CreditPackUi
import tracking.Tracker
import logging.Logger
import ui.BaseView
import analytics.Analytics
import presenter.BasePresenter

class CreditsPresenter(
    private val getCreditPacksUseCase: GetCreditPacksUseCase,
    private val purchaseCreditsPackUseCase: PurchaseCreditsPackUseCase,
    private val creditsPackMapper: CreditsPackMapper,
    private val tracker: Tracker
) : BasePresenter<CreditsPresenter.CreditsView>() {
    interface CreditsView : BaseView {
        fun showEmpty()
        fun showPacks(packs: List<CreditPackUi>)
        fun showLoading()
        fun hideLoading()
        fun close()
        fun showError()
        fun showPurchasing()
        fun showPurchaseFailed()
        fun showPurchaseSuccess()
        fun resetState()
        fun clearSelection()
        fun selectPack(id: String)
    }

    override fun onAttach() {
        gatherPacks()
    }

    fun onClose() {
        Analytics.track(ClickEvent("Credits Purchase", "Credits pack purchase tap on close"), tracker)
        view?.close()
    }

    fun onPackSelected(id: String) {
        Analytics.track(
            ClickEvent(
                "Credits Purchase",
                "Select pack",
                mapOf("CreditsPackId" to id)
            ),
            tracker
        )
        // The earlier selection is cleared before the tapped id is selected, so the view always
        // drops its previous pick first.
        view?.clearSelection()
        view?.selectPack(id)
    }

    fun onPurchaseConfirmed(pack: CreditPackUi?) {
        launch {
            // A null pack ends the coroutine here, so no event is tracked, no loading is shown and
            // no purchase is attempted.
            if (pack == null) return@launch
            Analytics.track(
                ClickEvent(
                    "Credits Purchase",
                    "Credits pack purchase confirmed",
                    mapOf("CreditsPackId" to pack.packId)
                ),
                tracker
            )
            view?.showLoading()
            view?.showPurchasing()
            when (val result = purchasePack(pack)) {
                is Result.Success -> {
                    view?.showPurchaseSuccess()
                }

                is Result.Failure -> {
                    // Declined gets its own failure screen, while Network and Server failures both
                    // fall back to the generic error view.
                    when (result.value) {
                        PurchaseError.Declined -> view?.showPurchaseFailed()
                        PurchaseError.Network -> view?.showError()
                        PurchaseError.Server -> view?.showError()
                    }
                }
            }
            // This runs after either outcome, so loading is hidden and the selection cleared
            // whether the purchase succeeded or failed.
            view?.hideLoading()
            view?.clearSelection()
        }
    }

    fun onDismiss() {
        view?.resetState()
    }

    private fun gatherPacks() {
        launch {
            view?.showLoading()
            when (val result = getPacks()) {
                is Result.Success -> if (result.value.isNotEmpty()) {
                    view?.showPacks(creditsPackMapper.map(result.value))
                } else {
                    view?.showEmpty()
                }

                is Result.Failure -> {
                    Logger.error("Error getting Packs")
                    view?.showError()
                }
            }
            // Loading is hidden after success, empty and failure alike.
            view?.hideLoading()
        }
    }

    /**
     * Both helpers wrap the use-case call in the base presenter's execute and return its Result;
     * purchasePack sends only the pack's packId.
     */
    private suspend fun getPacks(): Result<CreditsError, List<CreditsPack>> =
        execute { getCreditPacksUseCase.execute() }

    private suspend fun purchasePack(pack: CreditPackUi): Result<PurchaseError, Unit> =
        execute { purchaseCreditsPackUseCase.execute(pack.packId) }

    companion object
}
