/*
 * Runs the OpenID Connect sign-in, token refresh and sign-out flows through AppAuth, keeping the
 * AuthState as a JSON string in session preferences between calls. getAuthorizationRequestIntent
 * builds the service configuration, saves a fresh AuthState holding it and returns a browser
 * intent. The redirect result then goes to requestTokens, which merges the authorization response
 * into the saved state and exchanges the code for tokens. requestAccessToken and
 * getEndSessionRequestIntent both read that saved state, so they depend on an earlier sign-in
 * having stored it. The suspending calls turn AppAuth callbacks into coroutine results.
 */
package seat.code.emobility.api.sso

import android.net.Uri

import environment.Environment

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

import logging.Logger

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.TokenResponse

import seat.code.emobility.api.sso.model.JWT
import seat.code.emobility.api.sso.model.SSOAuthorizationResponseApiModel
import seat.code.emobility.api.sso.model.SSOMobileConfigurationApiModel
import seat.code.emobility.api.sso.model.SSOSignInResponseApiModel
import seat.code.emobility.api.sso.model.SSOTypeApiModel
import seat.code.emobility.api.sso.model.SSOWebIntentApiModel

import preferences.SessionPreferences

/**
 * authService is shared by every request made here, and cancelling either suspending call disposes
 * all of it, not just the pending request.
 */
data class SSOAuth(
    private val authService: AuthorizationService,
    private val sessionPreferences: SessionPreferences,
    private val tenantId: String = Environment.current().getTenantId()
) : SSOAuthApi {

    companion object {
        private const val LOGOUT = "logout"
        private const val OAUTH_REDIRECT = "://oauth2redirect"
        /**
         * Appended to the environment's base URL, so token exchange and refresh go to the backend
         * rather than to an endpoint from the mobile configuration.
         */
        private const val OAUTH_API_TOKEN_URL = "/api/oauth2/oidc/v1/token"
        private const val HEADER_LOGOUT_URI = "logout_uri"
        private const val HEADER_CLIENT_ID = "client_id"
    }

    private fun getAppPackageName(): String = Environment.current().getAppPackageName()

    /**
     * Returns null when nothing is saved; a stored string that is not valid AuthState JSON makes
     * jsonDeserialize throw.
     */
    private fun getAuthState(): AuthState? =
        sessionPreferences.getAuthState()?.let {
            AuthState.jsonDeserialize(it)
        }

    /**
     * Cognito's logout URL gets client_id and the encoded logout redirect appended as query
     * parameters. CUPRA_ID and GOOGLE use the configured URL unchanged.
     */
    private fun getLogoutUri(
        ssoMobileConfiguration: SSOMobileConfigurationApiModel
    ): Uri =
        when (ssoMobileConfiguration.type) {
            SSOTypeApiModel.COGNITO -> {
                val logoutUrl = ssoMobileConfiguration.logoutUrl
                Uri.parse(logoutUrl).buildUpon()
                    .appendQueryParameter(HEADER_CLIENT_ID, ssoMobileConfiguration.clientId)
                    .appendQueryParameter(HEADER_LOGOUT_URI, getRedirectLogout())
                    .build()
            }
            SSOTypeApiModel.CUPRA_ID,
            SSOTypeApiModel.GOOGLE -> {
                Uri.parse(ssoMobileConfiguration.logoutUrl)
            }
            // An empty Uri still becomes the end-session endpoint of the service configuration.
            SSOTypeApiModel.UNKNOWN -> Uri.parse("")
        }

    private fun getRedirectLogout(): String = "${getAppPackageName()}$OAUTH_REDIRECT$LOGOUT"

    private fun getRedirectUri(): Uri =
        Uri.parse("${getAppPackageName()}$OAUTH_REDIRECT")

    /**
     * Requires id, access and refresh tokens; a missing one, or a failure while reading the id
     * token through JWT, resumes the caller with that exception instead of a partial result.
     */
    private fun resumeWithResponse(
        continuation: CancellableContinuation<SSOSignInResponseApiModel>,
        tokenResponse: TokenResponse
    ) {
        try {
            // Logs only whether an id token is present, never its value.
            Logger.log(
                "SSO - response IdToken received: ${tokenResponse.idToken != null}"
            )

            val idToken = tokenResponse.idToken
                ?: throw Throwable("Token request response \"idToken\" should not be null")

            val jwt = JWT.from(idToken)
            val userId = jwt.getSubject()
            val userEmail = jwt.getEmail()

            val accessToken = tokenResponse.accessToken
                ?: throw Throwable("Token request response \"accessToken\" should not be null")
            val refreshToken = tokenResponse.refreshToken
                ?: throw Throwable("Token request response \"refreshToken\" should not be null")

            val ssoSignInResponseApiModel = SSOSignInResponseApiModel(
                userId,
                userEmail,
                accessToken,
                refreshToken
            )
            continuation.resume(ssoSignInResponseApiModel)
        } catch (t: Throwable) {
            continuation.resumeWithException(t)
        }
    }

    /**
     * A null state is passed on to the preferences as null.
     */
    private fun saveAuthState(authState: AuthState?) {
        sessionPreferences.setAuthState(authState?.jsonSerializeString())
    }

    /**
     * Merges the token response or error into the state, then persists it; with a null state
     * nothing is merged but saveAuthState(null) still runs.
     */
    private fun updateAndSave(
        authState: AuthState?,
        tokenResponse: TokenResponse?,
        authorizationException: AuthorizationException?
    ) {
        authState?.update(tokenResponse, authorizationException)
        saveAuthState(authState)
    }

    private fun updateAndSave(
        authState: AuthState?,
        authorizationResponse: AuthorizationResponse?
    ) {
        // Passes the state's own current exception instead of a new one, so the authorization
        // response is recorded alongside whatever error the state already holds.
        authState?.update(authorizationResponse, authState.authorizationException)
        saveAuthState(authState)
    }

    /**
     * Creates an OpenID Connect authorization request.
     * The user will be prompted to sign in.
     *
     * @param ssoMobileConfiguration fetched earlier for SSO authentication
     *
     * @return an intent to launch in order to start the sign-in process through the browser tab
     */
    override fun getAuthorizationRequestIntent(
        ssoMobileConfiguration: SSOMobileConfigurationApiModel
    ): SSOWebIntentApiModel {

        Logger.log(
            "SSO - ssoMobileConfiguration: $ssoMobileConfiguration"
        )

        val authorizationEndpoint = Uri.parse(ssoMobileConfiguration.authorizeUrl)
        val tokenEndpoint = Uri.parse(Environment.current().getBaseUrl() + OAUTH_API_TOKEN_URL)
        val endSessionEndpoint = getLogoutUri(ssoMobileConfiguration)

        // The null registration endpoint means no dynamic client registration; the client id comes
        // from the mobile configuration.
        val serviceConfig = AuthorizationServiceConfiguration(
            authorizationEndpoint,
            tokenEndpoint,
            null,
            endSessionEndpoint
        )

        Logger.log(
            "SSO - getAuthorizationRequestIntent - ServiceConfig:\n" +
                    "authorizationEndpoint: ${serviceConfig.authorizationEndpoint}\n" +
                    "tokenEndpoint: ${serviceConfig.tokenEndpoint}\n" +
                    "registrationEndpoint: ${serviceConfig.registrationEndpoint}\n" +
                    "endSessionEndpoint: ${serviceConfig.endSessionEndpoint}"
        )

        val clientId = ssoMobileConfiguration.clientId

        // "code" selects the authorization code flow, whose code requestTokens later exchanges at
        // the token endpoint.
        val authRequest = AuthorizationRequest.Builder(
            serviceConfig,
            clientId,
            "code",
            getRedirectUri()
        ).setScopes(
            ssoMobileConfiguration.allowedScopes
        ).build()

        Logger.log(
            "SSO - getAuthorizationRequestIntent - AuthRequest:\n" +
                    "clientId: ${authRequest.clientId}\n" +
                    "responseType: ${authRequest.responseType}\n" +
                    "redirectUri: ${authRequest.redirectUri}"
        )

        // This overwrites any earlier session state. requestTokens reads it back to attach the
        // redirect result, so starting another sign-in before that redirect arrives replaces the
        // configuration it will use.
        saveAuthState(AuthState(serviceConfig))

        return SSOWebIntentApiModel(authService.getAuthorizationRequestIntent(authRequest))
    }

    override fun getEndSessionRequestIntent(): SSOWebIntentApiModel {
        // With nothing stored, the empty string makes jsonDeserialize throw before the
        // configuration check below is reached.
        val authState = AuthState.jsonDeserialize(sessionPreferences.getAuthState() ?: "")
        val serviceConfig = authState.authorizationServiceConfiguration?.also {
            Logger.log(
                "SSO - getEndSessionRequestIntent - ServiceConfig:\n" +
                        "authorizationEndpoint: ${it.authorizationEndpoint}\n" +
                        "tokenEndpoint: ${it.tokenEndpoint}\n" +
                        "registrationEndpoint: ${it.registrationEndpoint}\n" +
                        "endSessionEndpoint: ${it.endSessionEndpoint}"
            )
        } ?: throw IllegalArgumentException("Latest authorizationServiceConfiguration cannot be null!")

        // The id token hint is null if no token response has been merged into the state yet.
        val endSessionRequest = EndSessionRequest.Builder(serviceConfig).setIdTokenHint(
            authState.idToken
        ).build().also {
            Logger.log(
                "SSO - getEndSessionRequestIntent - EndSessionRequest:\n" +
                        "configuration: ${it.configuration}\n" +
                        "additionalParameters: ${it.additionalParameters}\n" +
                        "postLogoutRedirectUri: ${it.postLogoutRedirectUri}\n" +
                        "state: ${it.state}\n" +
                        "idTokenHint present: ${it.idTokenHint != null}"
            )
        }

        return SSOWebIntentApiModel(authService.getEndSessionRequestIntent(endSessionRequest))
    }

    /**
     * This will request a valid access token from the auth layer
     */
    override suspend fun requestAccessToken() = suspendCancellableCoroutine<String?> { continuation ->

        try {
            // If nothing is stored or the state holds no refresh token, the throw happens before
            // any request is sent and is passed to the caller by the catch below.
            val authState = AuthState.jsonDeserialize(sessionPreferences.getAuthState() ?: "")

            authService.performTokenRequest(
                authState.createTokenRefreshRequest(),
                object : AuthorizationService.TokenResponseCallback {
                    // The refreshed tokens, including any rotated refresh token, must be saved
                    // before resuming so the next refresh starts from them.
                    override fun onTokenRequestCompleted(
                        tokenResponse: TokenResponse?,
                        authorizationException: AuthorizationException?
                    ) {
                        // The new tokens (a rotated refresh token too) are kept for the next refresh.
                        updateAndSave(authState, tokenResponse, authorizationException)
                        when {
                            // An error counts as a failure here only when it carries a cause, and
                            // the caller receives that cause; an error without a cause falls
                            // through to the tokenResponse check.
                            authorizationException?.cause != null -> continuation.resumeWithException(
                                authorizationException.cause
                                    ?: Throwable("Perform sso access token request failed")
                            )
                            tokenResponse != null -> {
                                val accessToken = tokenResponse.accessToken
                                // The access token can itself be null, which is why this call
                                // returns String?.
                                continuation.resume(accessToken)
                            }
                            else -> continuation.resumeWithException(
                                Throwable("SSO token request response should not be null")
                            )
                        }
                    }
                }
            )
        } catch (t: Throwable) {
            continuation.resumeWithException(t)
        }
        // Registered after the request has started, so cancelling while the callback is pending
        // disposes the shared service.
        continuation.invokeOnCancellation { authService.dispose() }
    }

    /**
     * After the user has been successfully authenticated via the SSO browser tab
     * we get a redirect URI which contains the authorization result. The AuthState
     * is updated and saved, then a token request is created in order
     * to request access to the backend.
     *
     * In case of success, the TokenResponse is saved in the session and forwarded to the
     * receiver in order to continue the sign in process.
     *
     * @param ssoAuthorizationResponse the result of the successful SSO authentication
     *
     * @return the sign in result with the received tokens
     */
    override suspend fun requestTokens(
        ssoAuthorizationResponse: SSOAuthorizationResponseApiModel
    ) = suspendCancellableCoroutine<SSOSignInResponseApiModel> { continuation ->
        try {
            // The authorization response must be merged into the state saved by
            // getAuthorizationRequestIntent before the exchange. Without that saved state,
            // getAuthState returns null and nothing is merged.
            updateAndSave(
                getAuthState(),
                ssoAuthorizationResponse.authorizationResponse
            )
            // A null authorization response throws here; the catch below turns that into a failed
            // result for the caller.
            authService.performTokenRequest(
                ssoAuthorizationResponse.authorizationResponse?.createTokenExchangeRequest() ?:
                    throw IllegalArgumentException("Undefined TokenRequest"),
                object : AuthorizationService.TokenResponseCallback {
                    override fun onTokenRequestCompleted(
                        tokenResponse: TokenResponse?,
                        authorizationException: AuthorizationException?
                    ) {
                        // Re-reads the state saved a moment ago, so the tokens are stored on top
                        // of the merged authorization response.
                        updateAndSave(getAuthState(), tokenResponse, authorizationException)
                        when {
                            authorizationException?.cause != null ->
                                continuation.resumeWithException(
                                    authorizationException.cause
                                        ?: Throwable("Perform sso tokens request failed")
                                )
                            // The sign-in result is built from this token response, not from the
                            // saved state.
                            tokenResponse != null -> resumeWithResponse(
                                continuation,
                                tokenResponse
                            )
                            else -> continuation.resumeWithException(
                                Throwable("SSO token request response should not be null")
                            )
                        }
                    }
                }
            )
        } catch (t: Throwable) {
            continuation.resumeWithException(t)
        }
        // As in requestAccessToken, cancellation disposes the whole shared AuthorizationService.
        continuation.invokeOnCancellation { authService.dispose() }
    }

}
