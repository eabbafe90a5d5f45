/*
 * Part of the backend stand-in (Backend.kt): the JSON:API bodies its routes read and write.
 */
package backend

import com.squareup.moshi.Moshi

internal val json = Moshi.Builder().build().adapter(Any::class.java)

/** The attributes of the request's JSON:API resource. */
internal fun attributes(request: Backend.Request): Map<*, *> =
    ((json.fromJson(request.body) as Map<*, *>)["data"] as Map<*, *>)["attributes"] as? Map<*, *> ?: emptyMap<String, Any>()

internal fun resource(type: String, id: String, attributes: Map<String, Any?>) =
    mapOf("type" to type, "id" to id, "attributes" to attributes)

internal fun document(data: Any, status: Int = 200) = Backend.Response(status, json.toJson(mapOf("data" to data)))

internal fun error(status: Int, code: String, detail: String) = Backend.Response(
    status, json.toJson(mapOf("errors" to listOf(mapOf("status" to status.toString(), "code" to code, "detail" to detail))))
)
