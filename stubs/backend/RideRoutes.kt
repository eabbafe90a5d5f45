/*
 * Stand-in for the backend's ride endpoints: the parking photo of a finished booking (one JPEG per
 * booking; an empty photo or a second one is refused) and the projects with their services. State in
 * memory, seeded with two projects on start and on reset.
 */
package backend


object RideRoutes {

    private class Project(val id: String, val name: String, val services: List<Pair<String, String>>)

    private val projects = mutableListOf<Project>()
    private val parkingImages = mutableMapOf<String, Int>()

    /** The size of the parking photo received for the booking, or null. */
    fun parkingImageSize(bookingId: String): Int? = synchronized(Backend) { parkingImages[bookingId] }

    fun register() {
        seed()
        Backend.onReset { seed() }

        Backend.route("POST", "/api/bookings/([^/]+)/parking-image") { request, (bookingId) ->
            when {
                request.body.isEmpty() -> error(422, "empty_image")
                bookingId in parkingImages -> error(409, "parking_image_exists")
                else -> {
                    parkingImages[bookingId] = request.body.length
                    Backend.Response(201, json.toJson(mapOf("data" to mapOf("type" to "parking-images", "id" to bookingId))))
                }
            }
        }
        Backend.route("GET", "/api/projects") { _, _ ->
            list(projects.map { resource("projects", it.id, it.name) })
        }
        Backend.route("GET", "/api/projects/([^/]+)/services") { _, (projectId) ->
            val project = projects.firstOrNull { it.id == projectId } ?: return@route error(404, "not_found")
            list(project.services.map { (id, name) -> resource("services", id, name) })
        }
    }

    private fun seed() {
        parkingImages.clear()
        projects.clear()
        projects += Project("1", "Barcelona", listOf("11" to "Motosharing", "12" to "Carsharing"))
        projects += Project("2", "Madrid", listOf("21" to "Motosharing"))
    }

    private fun resource(type: String, id: String, name: String) =
        mapOf("type" to type, "id" to id, "attributes" to mapOf("name" to name))

    private fun list(data: List<Any>) = Backend.Response(200, json.toJson(mapOf("data" to data)))

    private fun error(status: Int, code: String) =
        Backend.Response(status, json.toJson(mapOf("errors" to listOf(mapOf("status" to "$status", "code" to code)))))
}
