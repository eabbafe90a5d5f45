/*
 * Wraps an AppAuth authorization response, which may be null.
 */
package seat.code.emobility.api.sso.model

import net.openid.appauth.AuthorizationResponse

data class SSOAuthorizationResponseApiModel(val authorizationResponse: AuthorizationResponse?)
