/*
 * Runs the payment screens under Robolectric against the local backend, opening each through its
 * deep link and driving its web page through the JavaScript bridge. signIn stores an auth state
 * holding an access token, which the card pages send as a bearer header, and settle steps the main
 * looper while background work finishes. The extension helpers reach into the activity's single
 * fragment, its child dialogs and its WebView and client. Results are read from the loaded URL and
 * headers, the result intent, the stored session and the events kept by the Tracker from the app's
 * DI container.
 */
package payments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.payment.ui.PritaVioActivity
import app.payment.ui.PritaVioRegistrationActivity
import backend.Backend
import dialogs.AlertDialogFragment
import dialogs.InfoDialogFragment
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import paymentmethod.ui.PaymentMethodActivity
import preferences.SessionPreferences
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import tracking.Tracker

@RunWith(RobolectricTestRunner::class)
class PaymentScreensTest {
    /**
     * Cast to the app class so the tests can reach its di container.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EmobilityApplication
    /**
     * A new SessionPreferences on every access, reading and writing the stored session of the
     * current app.
     */
    private val session get() = SessionPreferences(app)

    @Before
    fun startBackend() {
        Backend.start()
        Backend.reset()
    }

    @After
    fun restoreSettings() {
        System.clearProperty("api.baseUrl")
    }

    /**
     * The refresh-token request exists only because TokenResponse.Builder needs one; update with
     * the built response puts token into the auth state as its access token, and the state is
     * stored as its JSON string.
     */
    private fun signIn(token: String) {
        val config = AuthorizationServiceConfiguration(Uri.parse("http://127.0.0.1/a"), Uri.parse("http://127.0.0.1/t"))
        val request = TokenRequest.Builder(config, "app").setGrantType("refresh_token").setRefreshToken("r").build()
        session.setAuthState(AuthState(config).apply {
            update(TokenResponse.Builder(request).setAccessToken(token).build(), null)
        }.jsonSerializeString())
    }

    /** Starts the screen as its deep link does, a while after boot (buttons ignore taps in the first second). */
    private fun <T : FragmentActivity> start(type: Class<T>, link: String): T {
        // Each call moves the clock on again, so a second screen started in the same test is also
        // past the window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        return Robolectric.buildActivity(type, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
    }

    /**
     * Unlike a waiting helper, it never fails: it stops early only when until holds, and with the
     * default it runs all 100 rounds (about 2 s of sleep) to let pending work finish.
     */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    /**
     * single() throws unless the activity holds exactly one fragment.
     */
    private val FragmentActivity.screen: Fragment get() = supportFragmentManager.fragments.single()
    private val FragmentActivity.webView get() = shadowOf(findViewById<WebView>(R.id.webView))
    /**
     * The latest child dialog of that type under the screen fragment, or null when none is shown.
     */
    private inline fun <reified D : Fragment> FragmentActivity.dialog() =
        screen.childFragmentManager.fragments.filterIsInstance<D>().lastOrNull()

    /**
     * Looks up the object registered under "Android", invokes its first method with the given name
     * through reflection with string arguments, then settles. A missing name makes first throw.
     */
    private fun FragmentActivity.bridge(method: String, vararg args: String) {
        val bridge = webView.getJavascriptInterface("Android")
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        settle()
    }

    private fun Fragment.click(id: Int) {
        requireView().findViewById<android.view.View>(id).performClick()
        settle()
    }

    /** The page, or only one of its images or scripts (not the main frame), failed to load. */
    private fun FragmentActivity.loadFailed(mainFrame: Boolean) = findViewById<WebView>(R.id.webView).let { view ->
        view.webViewClient.onReceivedError(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${Backend.baseUrl}logo.png")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        settle()
    }

    /**
     * Pairs each tracked event name with its "Result" parameter, null when the event has none.
     */
    private fun tracked() = app.di.direct.instance<Tracker>().events.map { it.name to it.params["Result"] }

    @Test
    fun addCardLoadsThePageWithTheSessionAndClosesOnSuccess() {
        // The page must be the backend's add-card URL with the session token as bearer, version v2
        // and a non-empty language. onSuccess closes the screen and tracks a successful payment.
        signIn("token-1")
        val activity = start(PritaVioActivity::class.java, "emobility://app/payment-methods/add")
        settle { activity.webView.lastLoadedUrl != null }

        assertEquals("${Backend.baseUrl}payments/add-card", activity.webView.lastLoadedUrl)
        val headers = activity.webView.lastAdditionalHttpHeaders
        assertEquals("Bearer token-1", headers["Authorization"])
        assertEquals("v2", headers["Accept-Version"])
        assertTrue(headers["Accept-Language"]!!.isNotEmpty())

        activity.bridge("onSuccess")
        assertTrue(activity.isFinishing)
        assertTrue(("Payment" to "Success") in tracked())
    }

    @Test
    fun addCardErrorsOfferReloadTryAnotherMethodOrClose() {
        // Without a token no page loads and an alert is shown; after signing in, its positive
        // button loads the page with the new token.
        val activity = start(PritaVioActivity::class.java, "emobility://app/payment-methods/add")
        settle { activity.dialog<AlertDialogFragment>() != null }
        assertNull("no token, no page", activity.webView.lastLoadedUrl)

        signIn("token-2")
        activity.dialog<AlertDialogFragment>()!!.click(R.id.dialogPositive)
        settle { activity.webView.lastLoadedUrl != null }
        assertEquals("Bearer token-2", activity.webView.lastAdditionalHttpHeaders["Authorization"])

        activity.bridge("onCardValidationFailure")
        // Loads a blank page first, so the reload triggered by the info dialog's button shows up
        // as a change of URL.
        activity.findViewById<WebView>(R.id.webView).loadUrl("about:blank")
        activity.dialog<InfoDialogFragment>()!!.click(R.id.dialogPositive)
        settle { activity.webView.lastLoadedUrl != "about:blank" }
        assertEquals("${Backend.baseUrl}payments/add-card", activity.webView.lastLoadedUrl)

        // A failed image leaves the page and shows no alert. A main-frame failure, sent through
        // the older four-argument callback, swaps in the bundled error page and tracks one
        // Failure. The alert's negative button then closes the screen and tracks Cancel with no
        // Result.
        activity.loadFailed(mainFrame = false)
        assertEquals("${Backend.baseUrl}payments/add-card", activity.webView.lastLoadedUrl)
        assertNull(activity.dialog<AlertDialogFragment>())
        activity.findViewById<WebView>(R.id.webView).let { it.webViewClient.onReceivedError(it, -2, "offline", it.url) }
        settle()
        assertEquals("file:///android_asset/error.html", activity.webView.lastLoadedUrl)
        assertEquals(listOf("Failure"), tracked().filter { it.first == "PaymentStatus" }.map { it.second })
        activity.dialog<AlertDialogFragment>()!!.click(R.id.dialogNegative)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("Cancel" to null), tracked().filter { it.first == "Cancel" })
    }

    @Test
    fun addCardFailureShowsTheErrorAndTheCloseButtonCancels() {
        signIn("token-3")
        val activity = start(PritaVioActivity::class.java, "emobility://app/payment-methods/add")
        settle { activity.webView.lastLoadedUrl != null }
        // onFailure with a reason shows an alert and tracks IdentityFailure as the latest event;
        // the close button still ends the screen.
        activity.bridge("onFailure", "declined")
        assertTrue(activity.dialog<AlertDialogFragment>() != null)
        assertEquals("Payment" to "IdentityFailure", tracked().last())

        activity.screen.click(R.id.close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationCardStepCompletesOrLeavesSigningOut() {
        signIn("token-4")
        // Registration success finishes with the "completed" command and keeps the token stored.
        val done = start(PritaVioRegistrationActivity::class.java, "emobility://app/registration/payment-method")
        settle { done.webView.lastLoadedUrl != null }
        assertEquals("${Backend.baseUrl}payments/registration/add-card", done.webView.lastLoadedUrl)
        done.bridge("onSuccess")
        assertTrue(done.isFinishing)
        assertEquals("emobility://app/registration?result=completed", shadowOf(done).resultIntent.getStringExtra("command"))
        assertEquals("token-4", session.getToken())

        val failing = start(PritaVioRegistrationActivity::class.java, "emobility://app/registration/payment-method")
        settle { failing.webView.lastLoadedUrl != null }
        // Only a main-frame failure replaces the page with the error page and tracks Failure.
        failing.loadFailed(mainFrame = false)
        assertEquals("${Backend.baseUrl}payments/registration/add-card", failing.webView.lastLoadedUrl)
        failing.loadFailed(mainFrame = true)
        assertEquals("file:///android_asset/error.html", failing.webView.lastLoadedUrl)
        assertEquals(listOf("Failure"), tracked().filter { it.first == "PaymentStatus" }.map { it.second })

        val left = start(PritaVioRegistrationActivity::class.java, "emobility://app/registration/payment-method")
        settle { left.webView.lastLoadedUrl != null }
        // Closing mid-registration shows a toast, returns RESULT_OK with the "closed" command and
        // clears the stored auth state.
        left.screen.click(R.id.close)
        settle { left.isFinishing }
        assertEquals(app.getString(R.string.payments_registration_left), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(left).resultCode)
        assertEquals("emobility://app/registration?result=closed", shadowOf(left).resultIntent.getStringExtra("command"))
        assertNull(session.getAuthState())
    }

    @Test
    fun registrationBackLeavesTheRegistration() {
        signIn("token-5")
        val activity = start(PritaVioRegistrationActivity::class.java, "emobility://app/registration/payment-method")
        settle { activity.webView.lastLoadedUrl != null }
        // Back goes through the dispatcher and, like close, ends the registration and clears the
        // auth state.
        activity.onBackPressedDispatcher.onBackPressed()
        settle { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertNull(session.getAuthState())
    }

    @Test
    fun paymentMethodsListTheSavedCardsAndAddOne() {
        val activity = start(PaymentMethodActivity::class.java, "emobility://app/payment-methods")
        val cards = activity.findViewById<RecyclerView>(R.id.cards)
        // Waits until the adapter holds two items and both are laid out. The first shows a holder
        // and an expiry in the two-digit form "Expires: NN/NN", and the second opens the add-card
        // deep link.
        settle { cards.adapter!!.itemCount == 2 && cards.childCount == 2 }
        val card = cards.getChildAt(0)
        assertEquals("Holder: Alex Rider", card.findViewById<android.widget.TextView>(R.id.cardHolderText).text)
        assertTrue(card.findViewById<android.widget.TextView>(R.id.cardExpiryText).text.matches(Regex("Expires: \\d\\d/\\d\\d")))

        cards.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("emobility://app/payment-methods/add", next.dataString)

        activity.findViewById<android.view.View>(R.id.back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paymentMethodsOfferRetryWhenTheListFails() {
        // Port 1 makes the list request fail, which shows the retry dialog; its negative button
        // closes the screen.
        System.setProperty("api.baseUrl", "http://127.0.0.1:1")
        val activity = start(PaymentMethodActivity::class.java, "emobility://app/payment-methods")
        settle { activity.dialog<AlertDialogFragment>() != null }
        val retry = activity.dialog<AlertDialogFragment>()!!
        assertEquals(app.getString(R.string.retry_dialog_title), retry.requireView().findViewById<android.widget.TextView>(R.id.dialogTitle).text)

        retry.click(R.id.dialogNegative)
        assertTrue(activity.isFinishing)
    }
}
