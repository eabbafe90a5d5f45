/*
 * Request body that sends an email as a JSON:API "password-recoveries" resource.
 */
package seat.code.emobility.api.account.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "password-recoveries")
class PasswordRecoveryApiModel private constructor(val email: String) : JsonApiResource() {

    companion object {
        /**
         * The constructor is private, so create is the only way to build one, and it sets id to an
         * empty string.
         */
        fun create(email: String) = PasswordRecoveryApiModel(email).apply {
            id = ""
        }
    }
}
