/*
 * The kinds of single sign-on provider, including an UNKNOWN value.
 */
package seat.code.emobility.api.sso.model

enum class SSOTypeApiModel {
    COGNITO, CUPRA_ID, GOOGLE, UNKNOWN
}
