/*
 * Stand-in for the identity-onboarding SDK's backend (ApiConfig.baseUrl() = /onboarding/): each user's
 * status (selfie, documents), the client configuration (features), the countries and document types it
 * supports, the pictures and PDFs it uploads, and the events and crash reports the SDK sends. A user is the
 * Bearer token of a request: without one the answer is 401. State in memory. A document is done once each of
 * its sides has a picture; recognition identifies a picture by its format (ISO/IEC 7810: an ID-1 card
 * is 85.6 x 54 mm, a passport page ID-3 125 x 88 mm).
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO

object OnboardingRoutes {
    private val gson = Gson()

    /** A country: its two-letter ISO code, its document types, whether documents of it are recognized. */
    private class Country(val iso2: String, val types: List<String>, val recognized: Boolean)

    private val countries = mapOf(
        "ESP" to Country("ES", listOf("idcard", "passport", "driverlicense", "residencepermit", "healthinsurancecard"), true),
        "FRA" to Country("FR", listOf("idcard", "passport", "driverlicense"), true),
        "DEU" to Country("DE", listOf("idcard", "passport", "driverlicense", "residencepermit"), true),
        "ITA" to Country("IT", listOf("idcard", "passport", "driverlicense"), true),
        "PRT" to Country("PT", listOf("idcard", "passport"), false),
        "ROU" to Country("RO", listOf("idcard", "passport"), true),
        "USA" to Country("US", listOf("passport", "driverlicense"), false),
    )
    private val documentKinds = listOf("idcard", "driverlicense", "residencepermit", "healthinsurancecard")

    private class Document(val id: String, var type: String, var country: String) {
        val sides = HashSet<String>()
        val sidesNeeded get() = if (type == "passport") setOf("front") else setOf("front", "back")
        val complete get() = sides.containsAll(sidesNeeded)
    }

    private class User {
        var uploadedFace = false
        val documents = LinkedHashMap<String, Document>()
        var recognizing: Document? = null
        val otherTrustedDocuments = mutableListOf<String>()
    }

    private val users = mutableMapOf<String, User>()

    /** The client's features: name to state ("VIEW" = on). */
    val features = mutableMapOf<String, String>()

    /** Every event received (user/event): the token it came with and its JSON. */
    val events: MutableList<Pair<String, JsonObject>> = Collections.synchronizedList(mutableListOf())

    fun register() {
        seed()
        Backend.onReset { seed() }

        Backend.route("GET", "/onboarding/user/status") { request, _ ->
            withUser(request) { user ->
                json(mapOf(
                    "user" to mapOf(
                        "uploaded_face" to user.uploadedFace,
                        "documents" to user.documents.values.filter { it.complete }.map { mapOf("documents" to it.type) },
                        "other_trusted_documents" to user.otherTrustedDocuments.map { mapOf("name" to it, "state" to "uploaded") }
                    ),
                    "ask_for_permission" to false
                ))
            }
        }
        Backend.route("GET", "/onboarding/client/configuration") { request, _ ->
            withUser(request) {
                json(mapOf(
                    "features" to features.map { (name, state) -> mapOf("name" to name, "state" to state, "description" to "") },
                    "credentials_type" to "DEVELOPMENT"
                ))
            }
        }
        Backend.route("GET", "/onboarding/documents/supported") { request, _ ->
            withUser(request) {
                json(mapOf("hierarchy" to correspondences() + documentKinds.associateWith { kind ->
                    mapOf("issuing_countries" to countries.filterValues { kind in it.types }.keys.toList())
                }))
            }
        }
        Backend.route("GET", "/onboarding/documents/hierarchy") { request, _ ->
            withUser(request) {
                json(mapOf(
                    "hierarchy" to correspondences() + countries.mapValues { mapOf("document_types" to it.value.types) },
                    "document_recognition" to mapOf("issuing_countries" to countries.filterValues { it.recognized }.keys.toList())
                ))
            }
        }
        Backend.route("POST", "/onboarding/user/selfie") { request, _ ->
            withUser(request) { user ->
                user.uploadedFace = true
                json(mapOf("uploaded_face" to true))
            }
        }
        Backend.route("POST", "/onboarding/user/documents") { request, _ ->
            withUser(request) { user ->
                val document = gson.fromJson(request.body, JsonObject::class.java)
                val type = document.get("type").asString
                if (type !in (countries[document.get("country").asString]?.types ?: emptyList())) {
                    Backend.Response(422, """{"error":"unsupported_document"}""", "application/json")
                } else {
                    val id = "${type}-${user.documents.size + 1}"
                    user.documents[id] = Document(id, type, document.get("country").asString)
                    json(mapOf("document_id" to id))
                }
            }
        }
        Backend.route("PUT", "/onboarding/user/documents") { request, _ ->
            withUser(request) { user ->
                val document = user.documents.values.lastOrNull() ?: return@withUser notFound()
                val body = body(request)
                document.type = body.getString("type")
                document.country = body.getString("country")
                json(properties(document))
            }
        }
        Backend.route("PUT", "/onboarding/user/documents/([^/]+)/sides/(front|back)") { request, groups ->
            withUser(request) { user ->
                val document = user.documents[groups[0]] ?: return@withUser notFound()
                document.sides += groups[1]
                json(properties(document))
            }
        }
        Backend.route("POST", "/onboarding/user/documents/recognition") { request, _ ->
            withUser(request) { user ->
                val body = body(request)
                val (width, height) = size(body.optString("image")) ?: return@withUser unreadable()
                if (width < 150) return@withUser Backend.Response(422, """{"alert":"TOO_FAR"}""", "application/json")
                val ratio = width.toDouble() / height
                val type = body.optString("type").ifEmpty {
                    // An ID-1 card of 85.6 x 54 mm has a ratio of about 1.59, and an ID-3 passport
                    // page of 125 x 88 mm has about 1.42, so each falls in its own range below. A
                    // ratio of exactly 1.5 lies in both ranges and takes the first branch, idcard.
                    // Only the picture's outline is judged, never its content.
                    when {
                        ratio in 1.5..1.7 -> "idcard"
                        ratio in 1.3..1.5 -> "passport"
                        else -> return@withUser Backend.Response(422, """{"error":"unidentified"}""", "application/json")
                    }
                }
                val country = body.optString("country")
                if (type !in (countries[country]?.types ?: emptyList())) {
                    return@withUser Backend.Response(422, """{"error":"unsupported_document"}""", "application/json")
                }
                val side = body.getString("side")
                val document = user.recognizing?.takeIf { side != "front" && it.type == type }
                    ?: Document("$type-${user.documents.size + 1}", type, country).also { user.recognizing = it }
                document.sides += side
                if (document.complete) user.documents[document.id] = document
                json(properties(document))
            }
        }
        Backend.route("POST", "/onboarding/user/other-trusted-documents") { request, _ ->
            withUser(request) { user ->
                val body = body(request)
                val pdf = runCatching { Base64.getDecoder().decode(body.optString("pdf")) }.getOrNull()
                // Only the first four bytes are compared with the %PDF signature that PDF files
                // start with. The rest is never parsed, so any bytes with that prefix pass as a
                // PDF.
                if (pdf == null || !String(pdf.take(4).toByteArray()).startsWith("%PDF")) return@withUser unreadable()
                val category = body.optString("category").ifEmpty { "other" }
                user.otherTrustedDocuments += category
                json(mapOf("name" to category, "state" to "uploaded"))
            }
        }
        Backend.route("POST", "/onboarding/user/event") { request, _ ->
            withUser(request) {
                events += bearer(request)!! to gson.fromJson(request.body, JsonObject::class.java)
                Backend.Response(204)
            }
        }
    }

    private fun seed() {
        users.clear()
        events.clear()
        features.clear()
        features += mapOf("ai_document_detector" to "VIEW", "white_label" to "HIDDEN")
    }

    private fun bearer(request: Backend.Request) =
        request.headers["authorization"]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    private fun withUser(request: Backend.Request, answer: (User) -> Backend.Response): Backend.Response {
        val token = bearer(request) ?: return Backend.Response(401, """{"error":"unauthorized"}""", "application/json")
        return answer(users.getOrPut(token) { User() })
    }

    private fun body(request: Backend.Request) = org.json.JSONObject(request.body.ifEmpty { "{}" })

    private fun properties(document: Document) = mapOf(
        "document_id" to document.id, "type" to document.type, "country" to document.country,
        "sides" to document.sidesNeeded.toList(), "complete" to document.complete, "can_switch_orientation" to false
    )

    /** Width and height of a Base64 image, or null when it is no readable image. */
    private fun size(image: String): Pair<Int, Int>? =
        runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image)))?.let { it.width to it.height } }.getOrNull()

    private fun notFound() = Backend.Response(404, """{"error":"not_found"}""", "application/json")

    private fun unreadable() = Backend.Response(422, """{"error":"unreadable"}""", "application/json")

    private fun correspondences() = mapOf("correspondences" to countries.mapValues { it.value.iso2 })

    private fun json(value: Any) = Backend.Response(200, gson.toJson(value), "application/json")
}
