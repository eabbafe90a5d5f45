/*
 * Hosts a web-based payment registration page in a WebView and relays its outcomes to a presenter.
 * initialize first configures the WebView, attaching the JavaScript bridge and the WebViewClient,
 * and only then attaches the presenter, so both are in place before any URL is loaded through
 * loadUrlWithHeaders. Page script reports results through JsBridge, and load failures come through
 * the WebViewClient. Both forward to the presenter, which answers through the RegistrationView
 * methods here: dialogs, the success toast, navigation results and closing. The back button and
 * the close button are both routed to the presenter rather than closing the screen directly.
 */
package app.payment.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import navigation.BackPressHandler
import ui.BindingFragment
import androidx.webkit.WebViewFeature
import navigation.NavCommand
import common.Lifecycles
import common.appUserAgent
import common.closeView
import paymentdatabinding.PritaVioBinding
import dialogs.AlertDialogFragment
import dialogs.InfoDialogFragment
import environment.Environment
import extensions.FragmentTags
import injection.PaymentAddMethodInjector
import java.nio.charset.StandardCharsets
import logging.Logger
import pritavio.R
import pritavio.presentation.PritaVioRegistrationPresenter
import org.kodein.di.instance
import pritavio.presentation.RegistrationView
import android.widget.Toast

class PritaVioRegistrationFragment : BindingFragment<PritaVioBinding>(R.layout.fragment_payment_add_method),
    RegistrationView,
    BackPressHandler {

    companion object Factory {
        fun create(): PritaVioRegistrationFragment {
            return PritaVioRegistrationFragment()
        }
    }

    /**
     * Navigation callback from the injector container; it receives the fragment's context, which
     * may be null once detached, and a builder that turns a String into a NavCommand.
     */
    private val navigate: (Context?, (String) -> NavCommand) -> Unit by PaymentAddMethodInjector.container().instance()

    /**
     * One presenter instance, resolved from the injector container, is shared by the view
     * callbacks, the WebViewClient and JsBridge.
     */
    private val presenter: PritaVioRegistrationPresenter by PaymentAddMethodInjector.container().instance()

    /**
     * The registration page address is taken from whichever Environment is current at call time.
     */
    override fun getPageUrl(): String = Environment.current().pritaVioUrl()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): PritaVioBinding {
        return PritaVioBinding.inflate(inflater, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() = with(binding.webView) {
        WebView.setWebContentsDebuggingEnabled(false)
        clearHistory()
        settings.apply {
            // The app's own agent is appended after a space, so the WebView's default agent string
            // is kept intact at the front.
            userAgentString = this.userAgentString + " " + appUserAgent(context)
            // LOAD_NO_CACHE makes each load, including reloads after an error, go to the network
            // instead of reusing cached content.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // JavaScript must be on for the page to call the bridge registered below.
            javaScriptEnabled = true
            isScrollbarFadingEnabled = true
            domStorageEnabled = true
            defaultTextEncodingName = StandardCharsets.UTF_8.toString()
        }
        // Page script reaches JsBridge through the global name "Android", so the page and this
        // string must agree.
        addJavascriptInterface(JsBridge(), "Android")
        webViewClient = createWebViewClient()
    }

    override fun bindCloseButton() {
        binding.close.setOnClickListener(object : View.OnClickListener {
            // Lives in this listener object and starts at 0, so the first tap is accepted.
            var lastClickTime: Long = 0
            override fun onClick(v: View?) {
                // Ignores taps that come within a second of the previous one
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Example: accepted tap at 5000 ms, next at 5600 ms gives 600, which is ignored; a
                // tap at 6100 ms gives 1100 and is accepted.
                if (elapsedRealtime - lastClickTime > 1000) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    presenter.onSecondaryAction()
                }
            }
        })
    }

    override fun setResult(command: (String) -> NavCommand) {
        // The command builder is handed on unchanged; the injected navigate function decides how
        // it is used.
        navigate(context, command)
    }

    override fun close() {
        closeView()
    }

    override fun showSuccessMessage() {
        Toast.makeText(requireContext(), R.string.payments_registration_left, Toast.LENGTH_SHORT).show()
        // The block given to finishWith calls onCloseConfirmed, the same path onReturnToPrevious
        // uses, after the toast is shown.
        Lifecycles.finishWith(this) {
            presenter.onCloseConfirmed()
        }
    }

    override fun showGenericError() {
        // childFragmentManager and getString throw when the fragment is not attached, so the
        // dialog is skipped entirely in that case.
        if (isAdded) {
            FragmentTags.tagOf(AlertDialogFragment::class).let {
                childFragmentManager.beginTransaction().apply {
                    add(
                        AlertDialogFragment.newInstance(
                            R.drawable.ic_webview_error,
                            title = getString(R.string.payments_error_webview_title),
                            description = getString(R.string.payments_error_webview_description),
                            positiveButtonText = getString(R.string.payments_error_reload),
                            negativeButtonText = getString(R.string.payments_error_cancel),
                            onPositiveClick = {
                                presenter.reloadIdentityPage()
                            },
                            onNegativeClick = {
                                presenter.onCloseConfirmed()
                            }
                        ),
                        it
                    )
                }
                    .commit()
            }
        }
    }

    override fun showCardValidationError() {
        if (isAdded) {
            FragmentTags.tagOf(InfoDialogFragment::class).let {
                childFragmentManager.beginTransaction().apply {
                    add(
                        InfoDialogFragment.newInstance(
                            icon = R.drawable.ic_card_validation_error,
                            title = getString(R.string.payments_card_validation_error_title),
                            subtitle = getString(R.string.payments_card_validation_error_subtitle),
                            buttonText = getString(R.string.payments_try_another_method),
                            isCancelable = true
                        ) {
                            // The single button asks the presenter to retry loading the identity
                            // page.
                            presenter.retryLoadIdentityPage()
                        },
                        it
                    )
                }
                    .commit()
            }
        }
    }

    override fun initialize(bundle: Bundle?) {
        configureWebView()
        // The second argument is true only on a fresh start, when no saved state bundle exists,
        // and false after recreation.
        presenter.attach(this, bundle == null)
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                // Runs for every page that finishes in this WebView, which includes the local
                // error page loaded by showErrorPage.
                presenter.trackRegisterSuccess()
                super.onPageFinished(webView, url)
            }

            /**
             * This overload is used from API 23 on; the int-based one below covers older versions,
             * and both lead to the same error page when the main page fails.
             */
            override fun onReceivedError(webView: WebView, webResourceRequest: WebResourceRequest, webResourceError: WebResourceError) {
                Logger.error("onReceivedError: ${errorCodeText(webResourceError)} - ${errorDescriptionText(webResourceError)}")
                // Failures of subresources such as images or scripts are only logged; only a
                // main-frame failure replaces the page.
                if (webResourceRequest.isForMainFrame) showErrorPage(webView)
            }

            override fun onReceivedHttpError(webView: WebView?, webResourceRequest: WebResourceRequest?, webResourceResponse: WebResourceResponse?) {
                // HTTP status errors are logged and passed to the default handling, without
                // showing the error page or notifying the presenter.
                Logger.error("onReceivedHttpError: ${webResourceResponse ?: ""}")
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse)
            }

            /**
             * This overload has no request to test for main frame, so any error reported through
             * it shows the error page.
             */
            override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Logger.error("onReceivedError: $errorCode - ${description ?: ""}")
                showErrorPage(webView)
            }

            override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler?, sslError: SslError?) {
                Logger.error("onReceivedSslError: ${sslError ?: ""}")
                // The default handling cancels the load, so no certificate error is bypassed here.
                super.onReceivedSslError(webView, sslErrorHandler, sslError)
            }

            private fun showErrorPage(webView: WebView?) {
                // Stopping first keeps the failed load from continuing before the local asset
                // replaces it; the presenter is then told that registration failed.
                webView?.stopLoading()
                webView?.loadUrl("file:///android_asset/error.html")
                presenter.onRegisterFailed()
            }

            fun errorCodeText(webResourceError: WebResourceError): String {
                // Without the feature, an empty string is returned, so the log line still forms
                // with a blank code.
                return if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
                    webResourceError.errorCode.toString()
                } else {
                    ""
                }
            }

            fun errorDescriptionText(webResourceError: WebResourceError): String {
                // Same fallback as errorCodeText, applied to the description.
                return if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)) {
                    webResourceError.description.toString()
                } else {
                    ""
                }
            }
        }
    }

    override fun loadUrlWithHeaders(url: String, webviewHeaders: Map<String, String>) {
        // The headers are sent with this main-page request.
        binding.webView.loadUrl(url, webviewHeaders)
    }

    override fun onReturnToPrevious() {
        Lifecycles.finishWith(this) {
            presenter.onCloseConfirmed()
        }
    }

    override fun onBackPressed(): Boolean {
        presenter.onCloseRequested()
        // Always reports the back press as handled; whether the screen closes is left to the
        // presenter.
        return true
    }

    /**
     * The WebView calls these methods on a background thread, not the main thread, so each call is
     * forwarded straight to the presenter.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun onSuccess() {
            presenter.onRegisterSuccess()
        }

        @JavascriptInterface
        fun onFailure(message: String) {
            // The page's message is passed through without checks.
            presenter.onIdentityFailure(message)
        }

        @JavascriptInterface
        fun onCardValidationFailure() {
            presenter.onCardValidationFailed()
        }
    }
}
