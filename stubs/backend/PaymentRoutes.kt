/*
 * Stand-in for the payment provider's card pages and the backend's saved payment cards: the add-card
 * page (also the registration's card step) is a small form whose result page calls the app's
 * "Android" bridge; a valid card (Luhn check, expiry not passed) is saved for the user and listed at
 * /api/payment-cards/me. State in memory, seeded with one card on start and on reset.
 */
package backend

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object PaymentRoutes {

    private class Card(val id: String, val type: String, val holderName: String, val expiry: Date)

    private val cards = mutableListOf<Card>()

    fun register() {
        seed()
        Backend.onReset { seed() }

        Backend.route("GET", "/api/payment-cards/me") { _, _ ->
            val data = cards.map { mapOf("type" to "payment-cards", "id" to it.id, "attributes" to mapOf(
                "cardType" to it.type, "holderName" to it.holderName, "expiryDate" to date(it.expiry))) }
            Backend.Response(200, json.toJson(mapOf("data" to data)))
        }
        for (path in listOf("/payments/add-card", "/payments/registration/add-card")) {
            Backend.route("GET", path) { request, _ ->
                if (request.headers["authorization"]?.startsWith("Bearer ") != true) page(401, "<p>Not signed in.</p>")
                else page(200, form(path))
            }
            Backend.route("POST", path) { request, _ -> page(200, "<script>${addCard(fields(request.body))}</script>") }
        }
    }

    /** Saves the card and gives the bridge call that tells the app the outcome. */
    private fun addCard(fields: Map<String, String>): String {
        val number = fields["number"].orEmpty().filter { it.isDigit() }
        val holder = fields["holder"].orEmpty().trim()
        val expiry = Regex("""(\d{2})/(\d{2})""").matchEntire(fields["expiry"].orEmpty().trim())
        if (holder.isEmpty() || number.isEmpty() || expiry == null) return "Android.onFailure('missing card details')"
        val (month, year) = expiry.destructured
        // Calendar months count from 0, so month MM gives the first day of the month after the
        // expiry month, and the lenient default rolls 12 into January of the next year. One
        // millisecond less is the last instant of month MM, since cards stay valid through their
        // expiry month: 12/27 gives 1 Jan 2028, stored as 31 Dec 2027 23:59:59.999 local time.
        val end = Calendar.getInstance().apply { clear(); set(2000 + year.toInt(), month.toInt(), 1) }.time
        if (!luhn(number) || month.toInt() !in 1..12 || end.before(Date())) return "Android.onCardValidationFailure()"
        cards += Card(UUID.randomUUID().toString(), type(number), holder, Date(end.time - 1))
        return "Android.onSuccess()"
    }

    private fun luhn(number: String) = number.length in 12..19 && number.reversed().mapIndexed { i, c ->
        val d = c.digitToInt() * (if (i % 2 == 1) 2 else 1)
        if (d > 9) d - 9 else d
    }.sum() % 10 == 0

    private fun type(number: String) = when {
        number.startsWith("4") -> "visa"
        number.take(2).toInt() in 51..55 || number.take(2).toInt() in 22..27 -> "mastercard"
        number.startsWith("34") || number.startsWith("37") -> "amex"
        number.startsWith("36") || number.startsWith("38") -> "diners"
        else -> "generic"
    }

    private fun form(path: String) = """<form method="post" action="$path">
        <input name="holder" placeholder="Card holder"><input name="number" placeholder="Card number">
        <input name="expiry" placeholder="MM/YY"><button type="submit">Save card</button></form>
        <button onclick="Android.onFailure('cancelled by the provider')">Cancel</button>"""

    private fun fields(body: String) = body.split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun page(status: Int, body: String) =
        Backend.Response(status, "<!DOCTYPE html><html><body>$body</body></html>", "text/html; charset=utf-8")

    private fun seed() {
        cards.clear()
        cards += Card(UUID.randomUUID().toString(), "visa", "Alex Rider",
            Calendar.getInstance().apply { add(Calendar.YEAR, 2) }.time)
    }

    private fun date(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
