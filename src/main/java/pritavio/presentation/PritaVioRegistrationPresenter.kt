/*
 * Runs the payment step of a registration flow. On load, retryLoadIdentityPage or
 * reloadIdentityPage, it reads the session token and asks the view to open its page URL with
 * bearer, language and version headers, or logs and shows a generic error when no token is stored.
 * The view then reports page outcomes back, and each handler tracks an analytics event under
 * SCREEN_NAME and shows an error, a success message or a close prompt. Only two paths end the
 * screen: a confirmed close, which signs out and clears the session, and a successful
 * registration. Both hand a result to the view before closing it.
 */
package pritavio.presentation

import preferences.SessionPreferences
import tracking.Tracker
import common.result.Result
import events.CancelEvent
import failure.SignOutError
import registration.registrationClosedResult
import registration.registrationCompletedResult
import paymentevents.PaymentEvent
import paymentevents.PaymentOutcome
import paymentevents.PaymentStatus
import paymentevents.PaymentStatusEvent
import usecase.SignOutUseCase
import logging.Logger
import navigation.NavCommand
import ui.BaseView
import analytics.Analytics
import presenter.BasePresenter
import session.SessionCleaner
import java.util.Locale

interface RegistrationView : BaseView {

    fun showGenericError()

    fun close()

    fun getPageUrl(): String
    fun showSuccessMessage()

    /**
     * Receives the function from registrationClosedResult or registrationCompletedResult, which
     * maps a String to the NavCommand for that outcome.
     */
    fun setResult(resultAction: (String) -> NavCommand)
    fun showCardValidationError()
    fun onReturnToPrevious()

    fun loadUrlWithHeaders(url: String, headers: Map<String, String>)

}

private val ACCEPT_VERSION = "v2"
private val SCREEN_NAME = "Register - Step 04"

class PritaVioRegistrationPresenter(
    private val signOutUseCase: SignOutUseCase,
    private val sessionPreferences: SessionPreferences,
    private val tracker: Tracker,
    private val localeLanguageTag: String = Locale.getDefault().toLanguageTag()
) : BasePresenter<RegistrationView>() {

    private suspend fun signOutSuspend(): Result<SignOutError, Unit> = execute { signOutUseCase() }

    override fun onLoad(isFirstLoad: Boolean) {
        loadIdentityPage()
    }

    private suspend fun requestToken(): String? = execute { sessionPreferences.getToken() }

    private fun loadIdentityPage() {
        launch {
            // A null token becomes Result.Failure, which the when below sends to
            // handleTokenMissing.
            val token = requestToken()?.let { Result.Success(it) } ?: Result.Failure(Unit)
            when (token) {
                is Result.Success -> view?.let { identityView ->
                    val headers = mapOf(
                        "Authorization" to "Bearer ${token.value}",
                        "Accept-Language" to localeLanguageTag,
                        "Accept-Version" to ACCEPT_VERSION
                    )
                    identityView.loadUrlWithHeaders(identityView.getPageUrl(), headers)
                }
                is Result.Failure -> handleTokenMissing()
            }
        }
    }

    private fun handleTokenMissing() {
        Logger.error("Token is null when loading webview")
        view?.showGenericError()
    }

    fun onCardValidationFailed() {
        launch {
            Analytics.track(PaymentEvent(SCREEN_NAME, PaymentOutcome.CardValidationFailure), tracker)
            view?.showCardValidationError()
        }
    }

    fun onSecondaryAction() {
        view?.showSuccessMessage()
    }

    /**
     * Only asks the view to return to the previous step; nothing is tracked or signed out until
     * onCloseConfirmed.
     */
    fun onCloseRequested() {
        view?.onReturnToPrevious()
    }

    // Leaving the registration signs the user out and clears the session first
    fun onCloseConfirmed() {
        launch {
            Analytics.track(CancelEvent(SCREEN_NAME), tracker)
            // This is a suspend call, so the session clearing, result and close below run only
            // after it returns, whatever Result it gives.
            signOutSuspend()
            SessionCleaner.clear()
            // The closed result is set before close, so it is in place when the view closes.
            view?.setResult(registrationClosedResult())
            view?.close()
        }
    }

    fun onRegisterSuccess() {
        Analytics.track(PaymentEvent(SCREEN_NAME, PaymentOutcome.Success), tracker)
        // The completed result is set before close, in the same order as onCloseConfirmed, but
        // without signing out or clearing the session.
        view?.setResult(registrationCompletedResult())
        view?.close()
    }

    fun onRegisterFailed() {
        Analytics.track(PaymentStatusEvent(SCREEN_NAME, PaymentStatus.Failure), tracker)
        view?.showGenericError()
    }

    fun onIdentityFailure(message: String) {
        launch {
            Analytics.track(PaymentEvent(SCREEN_NAME, PaymentOutcome.IdentityFailure), tracker)
            Logger.error("Error in Payment Identity verification :${message}")
            view?.showGenericError()
        }
    }

    fun retryLoadIdentityPage() {
        loadIdentityPage()
    }

    fun reloadIdentityPage() {
        loadIdentityPage()
    }

    /**
     * Records only the success status; setting the completed result and closing are left to
     * onRegisterSuccess.
     */
    fun trackRegisterSuccess() {
        Analytics.track(PaymentStatusEvent(SCREEN_NAME, PaymentStatus.Success), tracker)
    }
}
