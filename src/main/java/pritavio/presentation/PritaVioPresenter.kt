/*
 * Drives a screen that loads a page for adding a payment method and reports how that attempt ends.
 * On load, reloadPage or retryLoadPage, it reads the session token and asks the view to open its
 * own page URL with a bearer token, a language tag and a version header. With no token it logs and
 * shows a generic error. The other handlers are called by the view as the page reports outcomes:
 * each records an analytics event under SCREEN_NAME, then closes the view or shows an error.
 */
package pritavio.presentation

import preferences.SessionPreferences
import tracking.Tracker
import common.result.Result
import events.CancelEvent
import paymentevents.PaymentEvent
import paymentevents.PaymentOutcome
import paymentevents.PaymentStatus
import paymentevents.PaymentStatusEvent
import logging.Logger
import ui.BaseView
import analytics.Analytics
import presenter.BasePresenter
import java.util.Locale

interface PritaVioView : BaseView {

    fun getPageUrl(): String
    fun showGenericError()
    fun close()
    fun showCardValidationError()
    fun loadUrlWithHeaders(url: String, headers: Map<String, String>)
}

private val ACCEPT_VERSION = "v2"
private val SCREEN_NAME = "Add credit card"

class PritaVioPresenter(
    private val sessionPreferences: SessionPreferences,
    private val tracker: Tracker,
    private val localeLanguageTag: String = Locale.getDefault().toLanguageTag()
) : BasePresenter<PritaVioView>() {
    override fun onLoad(isFirstLoad: Boolean) {
        loadAddPaymentMethodPage()
    }

    private suspend fun requestToken(): String? = execute { sessionPreferences.getToken() }

    private fun loadAddPaymentMethodPage() {
        launch {
            // A null token becomes Result.Failure and any non-null token becomes Result.Success,
            // so the when below covers both cases.
            val token = requestToken()?.let { Result.Success(it) } ?: Result.Failure(Unit)
            when (token) {
                is Result.Success -> view?.let { paymentView ->
                    val headers = mapOf(
                        "Authorization" to "Bearer ${token.value}",
                        "Accept-Language" to localeLanguageTag,
                        "Accept-Version" to ACCEPT_VERSION
                    )
                    // If no view is attached when the token arrives, view is null and nothing is
                    // loaded.
                    paymentView.loadUrlWithHeaders(paymentView.getPageUrl(), headers)
                }
                is Result.Failure -> handleTokenMissing()
            }
        }
    }

    private fun handleTokenMissing() {
        Logger.error("Token is null when loading webview")
        view?.showGenericError()
    }

    fun reloadPage() {
        loadAddPaymentMethodPage()
    }

    fun onCardValidationFailed() {
        launch {
            // Tracking and the error run inside launch here, while onAddMethodCancelled and
            // onAddMethodCompleted call the view directly.
            Analytics.track(PaymentEvent(SCREEN_NAME, PaymentOutcome.CardValidationFailure), tracker)
            view?.showCardValidationError()
        }
    }

    fun onAddMethodCancelled() {
        Analytics.track(CancelEvent(SCREEN_NAME), tracker)
        view?.close()
    }

    fun onAddMethodFailure(message: String) {
        launch {
            Analytics.track(PaymentEvent(SCREEN_NAME, PaymentOutcome.IdentityFailure), tracker)
            Logger.error("Error in Payment Identity verification :${message}")
            view?.showGenericError()
        }
    }

    fun onAddMethodCompleted() {
        Analytics.track(PaymentEvent(SCREEN_NAME, PaymentOutcome.Success), tracker)
        view?.close()
    }

    fun onAddMethodFailed() {
        Analytics.track(PaymentStatusEvent(SCREEN_NAME, PaymentStatus.Failure), tracker)
        view?.showGenericError()
    }

    fun retryLoadPage() {
        loadAddPaymentMethodPage()
    }

    /**
     * Records only the success status and leaves the view open, unlike onAddMethodCompleted.
     */
    fun trackAddMethodSuccess() {
        Analytics.track(PaymentStatusEvent(SCREEN_NAME, PaymentStatus.Success), tracker)
    }
}
