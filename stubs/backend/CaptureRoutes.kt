// STAND-IN: the onboarding backend's capture routes (the identity-onboarding SDK's documents, selfies and
// other trusted documents), under ApiConfig.baseUrl() = Backend.baseUrl + "onboarding/". Each user is its
// Bearer token (none: 401); what a user uploaded is kept in memory and makes its status (userStatus).
// Documents are identified by their format (ISO/IEC 7810: an ID-1 card is 85.6 x 54 mm, a passport page
// ID-3 125 x 88 mm) and pictures must be readable images.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

object CaptureRoutes {
    class Document(val id: String, var type: String, var country: String) {
        val sides = HashSet<String>()
        val sidesNeeded get() = if (type == "passport") setOf("front") else setOf("front", "back")
        val complete get() = sides.containsAll(sidesNeeded)
    }

    class User {
        var uploadedFace = false
        var selfieWithDocument = false
        val documents = LinkedHashMap<String, Document>()
        var recognizing: Document? = null
        val otherTrustedDocuments = ArrayList<String>()
    }

    private val users = HashMap<String, User>()

    /** What a user has uploaded, as the SDK's user status reads it ("user" of the status answer). */
    fun userStatus(token: String): JSONObject {
        val user = users[token] ?: User()
        return JSONObject()
            .put("uploaded_face", user.uploadedFace)
            .put("uploaded_selfie_with_document", user.selfieWithDocument)
            .put("documents", JSONArray(user.documents.values.filter { it.complete }.map { JSONObject().put("documents", it.type) }))
            .put("other_trusted_documents", JSONArray(user.otherTrustedDocuments.map {
                JSONObject().put("name", it).put("state", "uploaded").put("description", it)
            }))
    }

    fun register() {
        route("POST", "documents") { user, body, _ ->
            val document = Document(UUID.randomUUID().toString(), body.getString("document_type"), body.optString("country"))
            user.documents[document.id] = document
            Backend.Response(200, JSONObject().put("document_id", document.id).toString())
        }
        route("PUT", "documents") { user, body, _ ->
            val document = user.documents.values.lastOrNull() ?: return@route notFound()
            document.type = body.getString("document_type")
            document.country = body.getString("country")
            Backend.Response(200, properties(document).toString())
        }
        route("PUT", "documents/([^/]+)/sides/(front|back)") { user, body, groups ->
            val document = user.documents[groups[0]] ?: return@route notFound()
            size(body.getString("image")) ?: return@route unreadable()
            document.sides += groups[1]
            Backend.Response(200, properties(document).put("complete", document.complete).toString())
        }
        route("POST", "documents/recognition") { user, body, _ ->
            val (width, height) = size(body.getString("image")) ?: return@route unreadable()
            if (width < 150) return@route Backend.Response(422, JSONObject().put("alert", "TOO_FAR").toString())
            val ratio = width.toDouble() / height
            val type = body.optString("document_type").ifEmpty {
                when {
                    ratio in 1.5..1.7 -> "idcard"
                    ratio in 1.3..1.5 -> "passport"
                    else -> return@route Backend.Response(422, JSONObject().put("error", "unidentified").toString())
                }
            }
            val side = body.getString("side")
            val document = user.recognizing?.takeIf { side != "front" && it.type == type }
                ?: Document(UUID.randomUUID().toString(), type, body.optString("country")).also { user.recognizing = it }
            document.sides += side
            if (document.complete) user.documents[document.id] = document
            Backend.Response(200, properties(document).put("complete", document.complete).toString())
        }
        route("POST", "selfies") { user, body, _ ->
            size(body.getString("image")) ?: return@route unreadable()
            when (val step = body.getString("step")) {
                "selfie" -> user.uploadedFace = true
                "selfie_with_document" -> user.selfieWithDocument = true
                else -> return@route Backend.Response(422, JSONObject().put("error", "unknown step $step").toString())
            }
            Backend.Response(200, JSONObject().put("step", body.getString("step")).put("uploaded", true).toString())
        }
        route("POST", "other-trusted-documents") { user, body, _ ->
            val pdf = Base64.getDecoder().decode(body.getString("pdf"))
            if (!String(pdf.take(5).toByteArray()).startsWith("%PDF")) return@route unreadable()
            val category = body.optString("category").ifEmpty { "other" }
            user.otherTrustedDocuments += category
            Backend.Response(200, JSONObject().put("name", category).put("state", "uploaded").toString())
        }
        Backend.onReset { users.clear() }
    }

    private fun route(method: String, path: String, handle: (User, JSONObject, List<String>) -> Backend.Response) =
        Backend.route(method, "/onboarding/$path") { request, groups ->
            val token = request.headers["authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
            if (token.isEmpty()) Backend.Response(401, """{"error":"unauthorized"}""")
            else handle(users.getOrPut(token) { User() }, JSONObject(request.body.ifEmpty { "{}" }), groups)
        }

    private fun properties(document: Document) = JSONObject()
        .put("document_id", document.id)
        .put("document_type", document.type)
        .put("country", document.country)
        .put("sides", JSONArray(document.sidesNeeded.toList()))
        .put("can_switch_orientation", false)

    /** Width and height of a Base64 image, or null when it is no readable image. */
    private fun size(image: String): Pair<Int, Int>? = try {
        ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image)))?.let { it.width to it.height }
    } catch (e: Exception) {
        null
    }

    private fun notFound() = Backend.Response(404, """{"error":"not_found"}""")
    private fun unreadable() = Backend.Response(422, """{"error":"unreadable"}""")
}
