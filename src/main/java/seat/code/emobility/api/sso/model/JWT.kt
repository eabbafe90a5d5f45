/*
 * Splits a token on dots, Base64url-decodes the second part and reads that part as JSON claims.
 */
package seat.code.emobility.api.sso.model

import android.util.Base64
import org.json.JSONObject

/**
 * The claims of a JSON Web Token (read, not verified).
 */
class JWT private constructor(private val claims: JSONObject) {

    fun getSubject(): String = claims.getString("sub")

    /**
     * A missing email claim gives an empty string, which is mapped to null.
     */
    fun getEmail(): String? = claims.optString("email").ifEmpty { null }

    companion object {
        fun from(token: String): JWT {
            // A token with fewer than two dot-separated parts makes from throw
            // IllegalArgumentException.
            val payload = token.split('.').getOrNull(1) ?: throw IllegalArgumentException("Not a JWT")
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            return JWT(JSONObject(String(Base64.decode(payload, flags), Charsets.UTF_8)))
        }
    }
}
