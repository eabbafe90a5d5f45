/*
 * Runs the AppAuth sign-in flow against the Backend's OAuth2 endpoints. An authorization intent is
 * built from a mobile configuration. The browser step is replayed by requesting the authorization
 * page and reading its redirect, and the code from that redirect is exchanged for tokens. The
 * tests then check that the tokens land in SessionPreferences, that a refresh replaces the access
 * token, and what the end-session intent carries. setUp installs a browser package with a VIEW
 * filter for http and https so AppAuth finds a browser, and await runs suspend calls while idling
 * the main looper.
 */
package seat.code.emobility.api

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import backend.Backend
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.SessionPreferences
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.sso.SSOAuthApi
import seat.code.emobility.api.sso.model.SSOAuthorizationResponseApiModel
import seat.code.emobility.api.sso.model.SSOMobileConfigurationApiModel
import seat.code.emobility.api.sso.model.SSOTypeApiModel
import seat.code.emobility.api.sso.model.SSOWebIntentApiModel

@RunWith(RobolectricTestRunner::class)
class SSOAuthTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EmobilityApplication

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        // The phone's browser, which AppAuth opens the sign-in pages in.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = browser.packageName
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0102"))
        })
        packageManager.addActivityIfNotPresent(browser)
        // The BROWSABLE and DEFAULT categories plus the http and https schemes let this activity
        // match a VIEW intent for a web page.
        packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /**
     * Both endpoints point at the Backend's base URL. The client id given here is expected in the
     * logout link of the first test.
     */
    private fun configuration(type: SSOTypeApiModel, scopes: List<String>) = SSOMobileConfigurationApiModel(
        type, "emobility-app", "${Backend.baseUrl}oauth2/authorize", "${Backend.baseUrl}oauth2/logout", scopes
    )

    /** What the browser shows: the sign-in page redirects back to the app with the code. */
    private fun signInInBrowser(web: SSOWebIntentApiModel): SSOAuthorizationResponseApiModel {
        // The request AppAuth built is read back from the intent, so the response is created
        // against that same request.
        val request = AuthorizationRequest.jsonDeserialize(web.intent.getStringExtra("authRequest")!!)
        val page = web.intent.getParcelableExtra<Intent>("authIntent")!!.data!!.toString()
        val connection = URL(page).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which carries the app's redirect URI
        // and the code, can be read instead of fetched.
        connection.instanceFollowRedirects = false
        val redirect = Uri.parse(connection.getHeaderField("Location"))
        return SSOAuthorizationResponseApiModel(AuthorizationResponse.Builder(request).fromUri(redirect).build())
    }

    private fun <T> await(block: suspend () -> T): T {
        // With the Unconfined dispatcher, the block runs on this thread until its first
        // suspension. The loop below idles the main looper so that work posted there can finish.
        val result = CoroutineScope(Dispatchers.Unconfined).async { block() }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s. If the call is still not done, getCompleted throws
        // IllegalStateException, and if the block failed, getCompleted rethrows that failure.
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        @Suppress("OPT_IN_USAGE")
        return result.getCompleted()
    }

    @Test
    fun signInRefreshAndSignOut() {
        val sso = app.di.direct.instance<SSOAuthApi>()
        // This test uses COGNITO with the openid and email scopes, while the second test uses
        // GOOGLE with only email and fails for lack of an id token.
        val web = sso.getAuthorizationRequestIntent(configuration(SSOTypeApiModel.COGNITO, listOf("openid", "email")))

        val signIn = await { sso.requestTokens(signInInBrowser(web)) }

        assertEquals("rider@example.com", signIn.userEmail)
        assertTrue(signIn.userId.isNotEmpty() && signIn.refreshToken.isNotEmpty())
        // After the code exchange, the access token is the one stored in SessionPreferences.
        assertEquals(signIn.accessToken, app.di.direct.instance<SessionPreferences>().getToken())
        val refreshed = await { sso.requestAccessToken() }
        // A refresh must yield a new access token, which also replaces the stored one.
        assertNotEquals(signIn.accessToken, refreshed)
        assertEquals(refreshed, app.di.direct.instance<SessionPreferences>().getToken())

        val signOut = sso.getEndSessionRequestIntent().intent.getParcelableExtra<Intent>("authIntent")!!.data!!
        assertEquals("/oauth2/logout", signOut.path)
        assertEquals("emobility-app", signOut.getQueryParameter("client_id"))
        // The sign-out link must carry the client id, the app's logout redirect and a non-empty id
        // token hint.
        assertEquals("seat.code.emobility://oauth2redirectlogout", signOut.getQueryParameter("logout_uri"))
        assertTrue(signOut.getQueryParameter("id_token_hint")!!.isNotEmpty())
    }

    @Test
    fun signInFailsWithoutIdToken() {
        val sso = app.di.direct.instance<SSOAuthApi>()
        val web = sso.getAuthorizationRequestIntent(configuration(SSOTypeApiModel.GOOGLE, listOf("email")))

        // runCatching captures the failure that getCompleted rethrows inside await.
        val failure = runCatching { await { sso.requestTokens(signInInBrowser(web)) } }.exceptionOrNull()

        assertTrue(failure?.message.orEmpty(), failure?.message.orEmpty().contains("idToken"))
        val signOut = sso.getEndSessionRequestIntent().intent.getParcelableExtra<Intent>("authIntent")!!.data!!
        // After the failed sign-in, the end-session link carries no client_id.
        assertNull(signOut.getQueryParameter("client_id"))
    }
}
