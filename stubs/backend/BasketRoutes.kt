/*
 * Stand-in for the e-mobility backend's vouchers, credit packs and subscriptions (JSON:API, /api/...):
 * one user, state in memory, seeded on start and on reset. Buying a pack or subscribing charges the
 * user, which needs the payment method of ApiRoutes (none until test code sets it).
 */
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BasketRoutes {
    private const val DAY = 24 * 60 * 60 * 1000L

    private class Voucher(val code: String, val enabled: Boolean, val start: Date, val end: Date)
    class Pack(val id: String, val name: String, val credits: Int, val price: Double, val active: Boolean)
    private class Subscription(val id: String, val name: String, val description: String, val price: Double, val period: String)

    private val vouchers = mutableListOf<Voucher>()
    private val redeemed = mutableSetOf<String>()
    /** The credit packs on sale; test code may change them. */
    val packs = mutableListOf<Pack>()
    private val subscriptions = mutableListOf<Subscription>()
    private val subscribed = mutableSetOf<String>()
    /** Credits the user bought. */
    var credits = 0
        private set

    fun register() {
        seed()
        Backend.onReset { seed() }

        Backend.route("POST", "/api/vouchers") { request, _ ->
            val code = attributes(request)["code"]?.toString()?.trim().orEmpty()
            val voucher = vouchers.firstOrNull { it.code.equals(code, ignoreCase = true) }
            val now = Date()
            when {
                !code.matches(Regex("[A-Za-z0-9]{4,20}")) -> error(422, "voucher_not_valid", "Malformed code")
                voucher == null -> error(404, "voucher_not_found", "No voucher $code")
                !voucher.enabled -> error(422, "voucher_disabled", "Voucher $code is disabled")
                voucher.code in redeemed -> error(409, "voucher_already_exists", "Voucher $code already added")
                now.after(voucher.end) -> error(422, "voucher_expired", "Voucher $code expired")
                now.before(voucher.start) -> error(422, "voucher_not_active", "Voucher $code is not active yet")
                else -> {
                    redeemed += voucher.code
                    document(resource("vouchers", voucher.code, mapOf("code" to voucher.code)), 201)
                }
            }
        }

        Backend.route("GET", "/api/credit-packs") { _, _ ->
            document(packs.map { pack ->
                resource("credit-packs", pack.id, mapOf(
                    "name" to pack.name, "credits" to pack.credits, "price" to pack.price, "currencyCode" to "EUR",
                    "status" to if (pack.active) "active" else "inactive",
                    "purchasable" to mapOf("start" to date(Date(System.currentTimeMillis() - DAY)), "end" to date(Date(System.currentTimeMillis() + 30 * DAY)))
                ))
            })
        }
        Backend.route("POST", "/api/credit-packs/([^/]+)/commands/purchase") { _, (id) ->
            val pack = packs.firstOrNull { it.id == id } ?: return@route error(404, "1000", "No pack $id")
            when {
                !pack.active -> error(422, "1001", "Pack $id is not on sale")
                !ApiRoutes.paymentMethod -> error(402, "001", "No payment method to charge")
                else -> {
                    credits += pack.credits
                    Backend.Response(204)
                }
            }
        }

        Backend.route("GET", "/api/subscriptions") { _, _ -> document(subscriptions.map(::subscription)) }
        Backend.route("GET", "/api/subscriptions/([^/]+)") { _, (id) ->
            subscriptions.firstOrNull { it.id == id }?.let { document(subscription(it)) } ?: error(404, "1000", "No subscription $id")
        }
        Backend.route("POST", "/api/subscriptions/([^/]+)/commands/subscribe") { _, (id) ->
            when {
                subscriptions.none { it.id == id } -> error(404, "1000", "No subscription $id")
                id in subscribed -> error(409, "1019", "Subscription $id already exists")
                !ApiRoutes.paymentMethod -> error(402, "001", "No payment method to charge")
                else -> {
                    subscribed += id
                    Backend.Response(204)
                }
            }
        }
    }

    private fun seed() {
        val now = System.currentTimeMillis()
        vouchers.clear()
        vouchers += Voucher("WELCOME10", true, Date(now - DAY), Date(now + 30 * DAY))
        vouchers += Voucher("PAUSED", false, Date(now - DAY), Date(now + 30 * DAY))
        vouchers += Voucher("SUMMER", true, Date(now - 90 * DAY), Date(now - DAY))
        vouchers += Voucher("NEXTYEAR", true, Date(now + 300 * DAY), Date(now + 400 * DAY))
        redeemed.clear()
        packs.clear()
        packs += Pack("pack-1", "Starter", 50, 5.0, true)
        packs += Pack("pack-2", "Rider", 120, 10.0, true)
        credits = 0
        subscriptions.clear()
        subscriptions += Subscription("sub-1", "Commuter", "Unlimited rides of up to 30 minutes", 19.9, "P1M")
        subscriptions += Subscription("sub-2", "Weekend", "Unlimited rides on Saturdays and Sundays", 9.9, "P1M")
        subscribed.clear()
    }

    private fun subscription(it: Subscription) = resource("subscriptions", it.id, mapOf(
        "name" to it.name, "description" to it.description, "price" to it.price, "currencyCode" to "EUR",
        "period" to it.period, "subscribed" to (it.id in subscribed)
    ))

    private fun date(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
