/*
 * Request body that sends an email and a new password as a JSON:API "passwords" resource.
 */
package seat.code.emobility.api.account.model

import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "passwords")
class NewPasswordApiModel private constructor(val email: String, val password: String) : JsonApiResource() {

    companion object {
        /**
         * The constructor is private, so create is the only way to build one, and it sets id to an
         * empty string.
         */
        fun create(email: String, password: String) = NewPasswordApiModel(email, password).apply {
            id = ""
        }
    }
}
