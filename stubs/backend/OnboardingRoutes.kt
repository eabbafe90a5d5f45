/*
 * Stand-in for the identity-onboarding SDK's backend (ApiConfig.baseUrl() = /onboarding/): each user's
 * status (selfie, documents), the client configuration (features), the countries and document types it
 * supports, and the events and crash reports the SDK sends. A user is the Bearer token of a request:
 * without one the answer is 401. State in memory.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Collections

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

    private class User {
        var uploadedFace = false
        val documents = mutableListOf<String>()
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
                        "documents" to user.documents.map { mapOf("documents" to it) },
                        "other_trusted_documents" to emptyList<Any>()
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
                    user.documents += type
                    json(mapOf("document_id" to "${type}-${user.documents.size}"))
                }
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

    private fun correspondences() = mapOf("correspondences" to countries.mapValues { it.value.iso2 })

    private fun json(value: Any) = Backend.Response(200, gson.toJson(value), "application/json")
}
