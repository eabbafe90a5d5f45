package seat.code.emobility.api.account

import seat.code.emobility.api.account.model.CustomerApiModel

/**
 * The signed-in customer's account. Blocking calls; they throw ApiException when the request fails.
 */
interface AccountApi {
    fun getCustomer(): CustomerApiModel

    /** Asks for a mail to recover the password of the account with this email. */
    fun requestPasswordRecovery(email: String)

    fun setNewPassword(email: String, password: String)
}
