package seat.code.emobility.api.sso.model

/** Where and how the user signs in with single sign-on. */
data class SSOMobileConfigurationApiModel(
    val type: SSOTypeApiModel,
    val clientId: String,
    val authorizeUrl: String,
    val logoutUrl: String,
    val allowedScopes: List<String>
)
