package seat.code.emobility.api.sso

import seat.code.emobility.api.sso.model.SSOAuthorizationResponseApiModel
import seat.code.emobility.api.sso.model.SSOMobileConfigurationApiModel
import seat.code.emobility.api.sso.model.SSOSignInResponseApiModel
import seat.code.emobility.api.sso.model.SSOWebIntentApiModel

/**
 * This API provides means for authorization, end session and token requests
 * performed by the AppAuth AuthorizationService.
 */
interface SSOAuthApi {

    fun getEndSessionRequestIntent(): SSOWebIntentApiModel

    fun getAuthorizationRequestIntent(
        ssoMobileConfiguration: SSOMobileConfigurationApiModel
    ): SSOWebIntentApiModel

    /**
     * Suspends until the token exchange completes; fails when the id, access or refresh token is
     * missing.
     */
    suspend fun requestTokens(
        ssoAuthorizationResponse: SSOAuthorizationResponseApiModel
    ): SSOSignInResponseApiModel

    /**
     * Null when the token response carries no access token.
     */
    suspend fun requestAccessToken(): String?

}
