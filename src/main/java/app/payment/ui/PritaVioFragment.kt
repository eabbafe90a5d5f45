/*
 * Hosts a WebView showing the payment page for adding a payment method, and passes what happens
 * there to the presenter, which drives the flow back through the view methods. On initialize the
 * WebView is configured first and only then is the presenter attached; getPageUrl and
 * loadUrlWithHeaders are the view's side of loading the page. The page reports its outcome through
 * the JavaScript bridge, while load failures are caught by the WebView client, which logs them and
 * swaps in a local error page. The error dialogs call back into the presenter to retry, reload or
 * cancel.
 */
package app.payment.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import common.appUserAgent
import common.closeView
import environment.Environment as AppEnvironment
import dialogs.AlertDialogFragment
import dialogs.InfoDialogFragment
import extensions.FragmentTags
import logging.Logger
import pritavio.R
import paymentdatabinding.PritaVioBinding
import paymentdi.PritaVioInjection
import pritavio.presentation.PritaVioPresenter
import ui.BindingFragment
import org.kodein.di.instance
import pritavio.presentation.PritaVioView
import androidx.webkit.WebViewFeature
import java.nio.charset.StandardCharsets

class PritaVioFragment : BindingFragment<PritaVioBinding>(R.layout.payment_add_method),
    PritaVioView {
    /**
     * Resolved lazily from the DI container on first use, so the first access happens in
     * initialize through configureWebView's callbacks or attach.
     */
    private val presenter: PritaVioPresenter by PritaVioInjection.di().instance()

    private inner class WebAppBridge {
        @JavascriptInterface
        fun onCardValidationFailure() {
            presenter.onCardValidationFailed()
        }

        @JavascriptInterface
        fun onSuccess() {
            presenter.onAddMethodCompleted()
        }

        @JavascriptInterface
        fun onFailure(message: String) {
            // The page's message is passed on unchanged, so the presenter gets whatever text the
            // script sent.
            presenter.onAddMethodFailure(message)
        }
    }

    /**
     * The headers go out with this request only; later navigations inside the page do not carry
     * them.
     */
    override fun loadUrlWithHeaders(url: String, webviewHeaders: Map<String, String>) {
        binding.webView.loadUrl(url, webviewHeaders)
    }

    override fun showCardValidationError() {
        // getString and childFragmentManager both need the fragment to be attached, so when it has
        // already been detached the error is silently dropped.
        if (isAdded) {
            val tag = FragmentTags.tagOf(InfoDialogFragment::class)
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(
                InfoDialogFragment.builder.create(
                    mayBeIcon = R.drawable.ic_info,
                    mayBeTitle = getString(R.string.payments_card_validation_error_title),
                    mayBeDescription = getString(R.string.payments_card_validation_error_subtitle),
                    mayBeConfirmText = getString(R.string.payments_try_another_method),
                    isCancelable = true,
                    mayBeOnConfirm = { presenter.retryLoadPage() }
                ), tag
            )
            transaction.commit()
        }
    }

    /**
     * Offers two ways out of a failed load: Yes reloads the page, No cancels the whole add-method
     * flow, which is the same presenter call the close button makes.
     */
    override fun showGenericError() {
        if (isAdded) {
            val tag = FragmentTags.tagOf(AlertDialogFragment::class)
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(
                AlertDialogFragment.builder.create(
                    mayBeIcon = R.drawable.ic_generic_error,
                    mayBeTitle = getString(R.string.payments_error_webview_title),
                    mayBeDescription = getString(R.string.payments_error_webview_description),
                    mayBeYesText = getString(R.string.payments_error_reload),
                    mayBeNoText = getString(R.string.payments_error_cancel),
                    mayBeOnYes = { presenter.reloadPage() },
                    mayBeOnNo = { presenter.onAddMethodCancelled() }
                ), tag
            )
            transaction.commit()
        }
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Called by older WebViews, which report only main-page failures here, so every call
             * replaces the page with error.html.
             */
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                val errorMessage = "onReceivedError: $errorCode - ${description ?: ""}"
                Logger.error(errorMessage)
                showErrorPage(view)
            }

            /**
             * On newer WebViews this fires for subresource failures too; only a failing main page
             * is replaced with error.html.
             */
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // When neither error feature is supported both parts are empty and the log line
                // reads "onReceivedError:  - ".
                val errorMessage =
                    "onReceivedError: ${getErrorCode(error)} - ${getErrorDescription(error)}"
                Logger.error(errorMessage)
                if (request.isForMainFrame) showErrorPage(view)
            }

            /**
             * Only logs HTTP error responses; the page stays as loaded, and no error page or
             * presenter call follows.
             */
            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
            ) {
                val errorMessage = "onReceivedHttpError: ${errorResponse?.toString() ?: ""}"
                Logger.error(errorMessage)
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                val errorMessage = "onReceivedSslError: ${error?.toString() ?: ""}"
                Logger.error(errorMessage)
                // The default handling cancels the request, so a certificate problem ends the load
                // instead of going on, after the error is logged here.
                super.onReceivedSslError(view, handler, error)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs for every finished page load, including error.html after showErrorPage,
                // since it does not check the URL.
                presenter.trackAddMethodSuccess()
                super.onPageFinished(view, url)
            }

            /**
             * Stops the failing load before loading the bundled error page so the two loads do not
             * race; the presenter is told of the failure even when the WebView is null.
             */
            private fun showErrorPage(view: WebView?) {
                view?.let {
                    it.stopLoading()
                    it.loadUrl("file:///android_asset/error.html")
                }
                presenter.onAddMethodFailed()
            }

            // Empty when the WebView cannot report the code
            fun getErrorCode(error: WebResourceError): String {
                return if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) error.getErrorCode()
                    .toString() else ""
            }

            // Empty when the WebView cannot report the description
            fun getErrorDescription(error: WebResourceError): String {
                return if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)) error.getDescription()
                    .toString() else ""
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val webView = binding.webView

        // This switch is process-wide, so it turns off remote debugging for every WebView in the
        // app, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        // Clears any back history so the payment page starts with nothing to go back to.
        webView.clearHistory()

        val customWebViewUserAgent = appUserAgent(webView.context)

        with(webView.settings) {
            // Appends the app's own string to the WebView's default user agent rather than
            // replacing it, so the page still sees the standard browser part.
            userAgentString = "$userAgentString $customWebViewUserAgent"
            // Every load goes to the network and ignores cached copies, so a reload always fetches
            // the page afresh.
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
            webView.isScrollbarFadingEnabled = true
            domStorageEnabled = true
            defaultTextEncodingName = StandardCharsets.UTF_8.toString()
        }

        // The name "Android" is the global the page scripts call, as in
        // window.Android.onSuccess(); changing it breaks the page's calls.
        webView.addJavascriptInterface(WebAppBridge(), "Android")
        webView.webViewClient = createWebViewClient()
    }

    override fun bindCloseButton() {
        // Local to this call and captured by the listener, so calling bindCloseButton again
        // installs a new listener with its own fresh timer.
        var lastClickTime: Long = 0
        binding.close.setOnClickListener {
            // Ignores taps that come within a second of the last handled one
            val currentClickTime = SystemClock.elapsedRealtime()
            // The gap must be strictly over 1,000 ms: taps at 5,000 and 5,800 ms give 800, so the
            // second is ignored, while one at 6,100 ms passes. Only handled taps move
            // lastClickTime, so ignored taps do not stretch the window.
            if (currentClickTime - lastClickTime > 1_000) {
                lastClickTime = SystemClock.elapsedRealtime()
                presenter.onAddMethodCancelled()
            }
        }
    }

    override fun close() {
        closeView()
    }

    override fun getPageUrl(): String {
        // The URL comes from whichever environment is current when this is called, not one fixed
        // when the fragment is created.
        return AppEnvironment.current().paymentPageUrl()
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): PritaVioBinding {
        return PritaVioBinding.inflate(inflater, container, false)
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // The bridge and client must be set before attach, because only loads started after
        // addJavascriptInterface see the bridge.
        configureWebView()
        // The second argument is true only for a fresh start and false when the fragment is
        // rebuilt from saved state.
        presenter.attach(this, savedInstanceState == null)
    }

    companion object {
        fun create(): PritaVioFragment {
            return PritaVioFragment()
        }
    }
}
