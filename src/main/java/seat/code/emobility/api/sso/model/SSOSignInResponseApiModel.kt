/*
 * The user, an optional email and the token pair returned by a sign-in.
 */
package seat.code.emobility.api.sso.model

data class SSOSignInResponseApiModel(
    val userId: String,
    val userEmail: String?,
    val accessToken: String,
    val refreshToken: String
)
