/*
 * Stand-in for the e-mobility backend's JSON:API (/api/...) and its single sign-on server: customer
 * notifications, orders, language preference, KYC processes, passes and their purchase, the OAuth2
 * authorize / token / logout endpoints. One user, state in memory, seeded on start and on reset.
 * Charging the user needs a payment method, and there is none until test code sets paymentMethod.
 */
package backend

import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ApiRoutes {

    /** Whether the backend can charge the user (a stored payment method). */
    @Volatile
    var paymentMethod = false

    /** The language the user chose, as stored by the app. */
    var locale: String? = null
        private set

    private class Notification(val id: String, val attributes: MutableMap<String, Any?>)
    private class Order(val id: String, val productId: String, val productName: String, val price: Double, val createdOn: Date) {
        var paidOn: Date? = null
    }
    private class Pass(val id: String, val name: String, val active: Boolean, val price: Double, val highlighted: Boolean, val displayOrder: Int, val duration: String)
    private class AuthorizationCode(val clientId: String, val redirectUri: String, val scope: String, val nonce: String?, val codeChallenge: String?)

    private val notifications = mutableListOf<Notification>()
    private val orders = mutableListOf<Order>()
    private val passes = mutableListOf<Pass>()
    private val purchasedPasses = mutableSetOf<String>()
    private var kycStatus: String? = null
    private val codes = mutableMapOf<String, AuthorizationCode>()
    private val refreshTokens = mutableMapOf<String, AuthorizationCode>()
    private val userId = UUID.randomUUID().toString()
    const val USER_EMAIL = "rider@example.com"
    private val secret = UUID.randomUUID().toString().toByteArray()

    private val supportedDocuments = listOf(
        mapOf("issuingCountry" to "ES", "idCardSupported" to true, "passportSupported" to true, "drivingLicenseSupported" to true),
        mapOf("issuingCountry" to "DE", "idCardSupported" to true, "passportSupported" to true, "drivingLicenseSupported" to false),
        mapOf("issuingCountry" to "FR", "idCardSupported" to false, "passportSupported" to true, "drivingLicenseSupported" to false)
    )

    fun register() {
        seed()
        Backend.onReset { seed() }

        Backend.route("GET", "/api/customer-notifications/me") { request, _ ->
            val number = request.query["page[number]"]?.toInt() ?: 1
            val size = request.query["page[size]"]?.toInt() ?: 20
            val page = notifications.sortedByDescending { it.attributes["createdOn"] as String }
                .drop((number - 1).coerceAtLeast(0) * size).take(size)
            document(page.map { resource("customer-notification", it.id, it.attributes) })
        }
        Backend.route("PATCH", "/api/customer-notifications/me/read") { _, _ ->
            val now = date(Date())
            notifications.filter { it.attributes["readOn"] == null }.forEach { it.attributes["readOn"] = now }
            Backend.Response(204)
        }

        Backend.route("GET", "/api/orders/me") { request, _ ->
            val unpaid = request.query["filter[unpaid]"]?.toBoolean() ?: false
            document(orders.filter { !unpaid || it.paidOn == null }.map { order(it, "orders") })
        }
        Backend.route("GET", "/api/detailed-orders/me") { request, _ ->
            document(orders.filter { it.productId == request.query["filter[product-id]"] }.map { order(it, "detailed-orders") })
        }
        Backend.route("POST", "/api/orders/([^/]+)/commands/retry") { _, (id) ->
            val order = orders.firstOrNull { it.id == id } ?: return@route error(404, "1000", "No order $id")
            if (order.paidOn == null) {
                if (!paymentMethod) return@route error(402, "001", "No payment method to charge")
                order.paidOn = Date()
            }
            Backend.Response(204)
        }

        Backend.route("POST", "/api/language-preference/set") { request, _ ->
            locale = attributes(request)["locale"] as? String ?: return@route error(422, "1001", "locale is missing")
            Backend.Response(204)
        }

        Backend.route("POST", "/api/kyc-processes") { request, _ ->
            attributes(request)["usage"] as? String ?: return@route error(422, "1001", "usage is missing")
            kycStatus = "REQUESTED"
            document(resource("kyc-processes-info", UUID.randomUUID().toString(), mapOf("token" to UUID.randomUUID().toString())), 201)
        }
        Backend.route("GET", "/api/kyc-processes/me") { _, _ ->
            document(resource("kyc-process", userId, mapOf("status" to (kycStatus ?: "UNKNOWN"))))
        }
        Backend.route("GET", "/api/kyc-processes/supported-documents") { _, _ ->
            document(resource("supported-documents", "supported-documents", mapOf("documents" to supportedDocuments)))
        }

        Backend.route("GET", "/api/passes") { _, _ ->
            document(passes.map { pass ->
                resource("passes", pass.id, mapOf(
                    "name" to pass.name, "status" to if (pass.active) "active" else "inactive",
                    "validityPeriodDuration" to pass.duration, "price" to pass.price, "highlighted" to pass.highlighted,
                    "displayOrder" to pass.displayOrder, "currencyCode" to "EUR", "renewable" to false,
                    "tariffSwitchesAfterInMinutes" to 30, "tariffBeforePrice" to 0.0, "tariffAfterPrice" to 0.19
                ))
            })
        }
        Backend.route("POST", "/api/passes/([^/]+)/commands/purchase") { _, (id) ->
            val pass = passes.firstOrNull { it.id == id } ?: return@route error(404, "1000", "No pass $id")
            when {
                !pass.active -> error(422, "1001", "Pass $id is not on sale")
                id in purchasedPasses -> error(409, "1018", "Pass $id is already active")
                !paymentMethod -> error(402, "001", "No payment method to charge")
                else -> {
                    purchasedPasses += id
                    orders += Order(UUID.randomUUID().toString(), id, pass.name, pass.price, Date()).apply { paidOn = Date() }
                    Backend.Response(204)
                }
            }
        }

        // A standard OAuth2 authorization endpoint (RFC 6749) signs the user in and checks
        // client_id and response_type before it issues a code. This stub does none of that. Any
        // request that names a redirect_uri is redirected at once with a fresh one-time code, and
        // the stub keeps the client, scope, nonce and code_challenge for the token exchange.
        Backend.route("GET", "/oauth2/authorize") { request, _ ->
            val redirectUri = request.query["redirect_uri"] ?: return@route error(400, "invalid_request", "redirect_uri")
            val code = UUID.randomUUID().toString()
            codes[code] = AuthorizationCode(
                request.query["client_id"].orEmpty(), redirectUri, request.query["scope"].orEmpty(),
                request.query["nonce"], request.query["code_challenge"]
            )
            val state = request.query["state"]?.let { "&state=$it" }.orEmpty()
            Backend.Response(302, headers = mapOf("Location" to "$redirectUri?code=$code$state"))
        }
        Backend.route("POST", "/api/oauth2/oidc/v1/token") { request, _ ->
            val form = request.body.split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            when (form["grant_type"]) {
                "authorization_code" -> {
                    val code = codes.remove(form["code"]) ?: return@route oauthError("invalid_grant")
                    // The verifier is always hashed with SHA-256 and, encoded as URL-safe Base64
                    // without padding, compared to the stored challenge, as PKCE's S256 method
                    // does. code_challenge_method is never read. So a client using the plain
                    // method, which RFC 7636 applies when no method is sent and whose challenge is
                    // the verifier itself, gets invalid_grant here, where a standard server would
                    // accept it.
                    val verified = code.codeChallenge == null || code.codeChallenge == base64(
                        MessageDigest.getInstance("SHA-256").digest(form["code_verifier"].orEmpty().toByteArray())
                    )
                    if (code.clientId != form["client_id"] || code.redirectUri != form["redirect_uri"] || !verified) {
                        return@route oauthError("invalid_grant")
                    }
                    val refreshToken = UUID.randomUUID().toString()
                    refreshTokens[refreshToken] = code
                    tokens(refreshToken, idToken(code))
                }
                "refresh_token" -> {
                    val code = refreshTokens[form["refresh_token"]] ?: return@route oauthError("invalid_grant")
                    tokens(null, idToken(code))
                }
                else -> oauthError("unsupported_grant_type")
            }
        }
        Backend.route("GET", "/oauth2/logout") { request, _ ->
            refreshTokens.clear()
            val next = request.query["logout_uri"] ?: request.query["post_logout_redirect_uri"]
            if (next == null) Backend.Response(200, "Signed out", "text/plain")
            else Backend.Response(302, headers = mapOf("Location" to next))
        }
    }

    private fun seed() {
        paymentMethod = false
        locale = null
        kycStatus = null
        purchasedPasses.clear()
        codes.clear()
        refreshTokens.clear()
        val now = System.currentTimeMillis()
        val levels = listOf("INFO", "SUCCESS", "WARNING", "IMPORTANT")
        notifications.clear()
        for (i in 1..25) {
            notifications += Notification("n$i", mutableMapOf(
                "notificationType" to "GENERAL", "createdOn" to date(Date(now - (26 - i) * 3_600_000L)), "readOn" to null,
                "feedbackLevel" to levels[i % levels.size], "title" to "Notification $i", "body" to "Message number $i"
            ))
        }
        orders.clear()
        orders += Order("o1", "pass-2", "Monthly pass", 29.9, Date(now - 86_400_000L))
        orders += Order("o2", "pass-2", "Monthly pass", 29.9, Date(now - 40 * 86_400_000L)).apply { paidOn = createdOn }
        orders += Order("o3", "pass-1", "Daily pass", 4.5, Date(now - 3_600_000L))
        passes.clear()
        passes += Pass("pass-1", "Daily pass", true, 4.5, false, 1, "P1D")
        passes += Pass("pass-2", "Monthly pass", true, 29.9, true, 2, "P30D")
        passes += Pass("pass-3", "Winter pass", false, 49.0, false, 3, "P90D")
    }

    private fun order(order: Order, type: String) = resource(type, order.id, mapOf(
        "productId" to order.productId, "productName" to order.productName, "price" to order.price,
        "currencyCode" to "EUR", "createdOn" to date(order.createdOn), "paidOn" to order.paidOn?.let(::date)
    ))

    private fun tokens(refreshToken: String?, idToken: String?) = Backend.Response(
        200,
        json.toJson(mapOf(
            "access_token" to UUID.randomUUID().toString(), "token_type" to "Bearer", "expires_in" to 3600,
            "refresh_token" to refreshToken, "id_token" to idToken
        )),
        "application/json"
    )

    private fun idToken(code: AuthorizationCode) =
        if ("openid" in code.scope.split(' ')) idToken(code.clientId, code.nonce) else null

    /** A JWT signed with the server's secret (HS256), carrying the user's id and email. */
    private fun idToken(clientId: String, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val header = base64(json.toJson(mapOf("alg" to "HS256", "typ" to "JWT")).toByteArray())
        val claims = base64(json.toJson(mapOf(
            "iss" to Backend.baseUrl.trimEnd('/'), "sub" to userId, "aud" to clientId, "email" to USER_EMAIL,
            "iat" to now, "exp" to now + 3600, "nonce" to nonce
        )).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "$header.$claims.${base64(mac.doFinal("$header.$claims".toByteArray()))}"
    }

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun oauthError(error: String) = Backend.Response(400, json.toJson(mapOf("error" to error)), "application/json")

    private fun date(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
