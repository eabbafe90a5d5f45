/*
 * A data class wrapping one Android Intent for the SSO web flow.
 */
package seat.code.emobility.api.sso.model

import android.content.Intent

data class SSOWebIntentApiModel(val intent: Intent)
