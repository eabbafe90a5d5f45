/*
 * Stand-in for the e-mobility backend's account endpoints: the signed-in customer's profile, password
 * recovery mails and new passwords. The one customer is ApiRoutes' user; state in memory, seeded on
 * start and on reset.
 */
package backend


object AccountRoutes {

    /** The addresses a recovery mail was sent to, in order. */
    val recoveryMails = mutableListOf<String>()

    /** The customer's password, as last set. */
    var password: String? = null
        private set

    fun register() {
        seed()
        Backend.onReset { seed() }

        Backend.route("GET", "/api/customers/me") { _, _ ->
            Backend.Response(200, json.toJson(mapOf("data" to mapOf("type" to "customers", "id" to "me", "attributes" to mapOf(
                "name" to "Alex", "surname" to "Rider", "email" to ApiRoutes.USER_EMAIL, "phone" to "+34 600 000 000",
                "birthdate" to "1990-04-12T12:00:00.000Z"
            )))))
        }
        Backend.route("POST", "/api/password-recoveries") { request, _ ->
            val email = attributes(request)["email"] as? String
            if (email != ApiRoutes.USER_EMAIL) return@route error(404, "1000", "No customer with email $email")
            recoveryMails += email
            Backend.Response(204)
        }
        Backend.route("POST", "/api/passwords") { request, _ ->
            val attributes = attributes(request)
            if (attributes["email"] != ApiRoutes.USER_EMAIL) return@route error(404, "1000", "No customer with email ${attributes["email"]}")
            password = (attributes["password"] as? String)?.takeIf { it.isNotEmpty() }
                ?: return@route error(422, "1001", "password is missing")
            Backend.Response(204)
        }
    }

    private fun seed() {
        recoveryMails.clear()
        password = null
    }
}
