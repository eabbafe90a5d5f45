/*
 * Stand-in for the servers the app talks to: one small HTTP server on 127.0.0.1 (port from the system
 * property "backend.port", 0 = any free port), state in memory. Each area of the app registers its routes
 * from its own file; the start command and the tests start it.
 */
package backend

import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder

object Backend {
    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String
    )

    class Response(
        val status: Int,
        val body: String = "",
        val contentType: String = "application/vnd.api+json",
        val headers: Map<String, String> = emptyMap()
    )

    private class Route(val method: String, val pattern: Regex, val handle: (Request, List<String>) -> Response)

    private val routes = mutableListOf<Route>()
    private val resets = mutableListOf<() -> Unit>()
    private var server: HttpServer? = null

    /** The areas whose routes the server answers; each registers its routes and its reset. */
    private val areas: List<() -> Unit> = listOf(ApiRoutes::register, PaymentRoutes::register, OnboardingRoutes::register,
        RideRoutes::register, AccountRoutes::register, BasketRoutes::register)

    /** Adds a route; groups of the pattern are handed to the handler. */
    fun route(method: String, pattern: String, handle: (Request, List<String>) -> Response) {
        routes += Route(method, Regex(pattern), handle)
    }

    /** Adds what clears an area's state. */
    fun onReset(reset: () -> Unit) {
        resets += reset
    }

    val port: Int get() = server?.address?.port ?: error("backend not started")

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Starts the server once; later calls return the same port. */
    @Synchronized
    fun start(): Int {
        server?.let { return publish(it.address.port) }
        areas.forEach { it() }
        val wanted = System.getProperty("backend.port", "0").toInt()
        val http = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", wanted), 0)
        } catch (e: BindException) {
            // Another Robolectric sandbox of this JVM runs its own backend on the published port.
            if (System.getProperty("backend.published") != "$wanted") throw e
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        }
        http.createContext("/") { exchange ->
            val uri = exchange.requestURI
            val request = Request(
                exchange.requestMethod,
                uri.path,
                uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    val (key, value) = (it.split('=', limit = 2) + "").take(2)
                    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
                },
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            val response = handle(request)
            val bytes = response.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", response.contentType)
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        http.start()
        server = http
        // The settings that point the app at the backend (Environment) read the port from here.
        publish(http.address.port)
        return http.address.port
    }

    /** Points the app's settings at this server. */
    private fun publish(port: Int): Int {
        System.setProperty("backend.port", "$port")
        System.setProperty("backend.published", "$port")
        return port
    }

    /** Clears every area's state, as a new backend would be. */
    @Synchronized
    fun reset() = resets.forEach { it() }

    @Synchronized
    private fun handle(request: Request): Response {
        val route = routes.firstOrNull { it.method == request.method && it.pattern.matches(request.path) }
            ?: return Response(404, """{"errors":[{"status":"404","code":"not_found"}]}""")
        return try {
            route.handle(request, route.pattern.matchEntire(request.path)!!.groupValues.drop(1))
        } catch (e: Exception) {
            Response(400, """{"errors":[{"status":"400","code":"bad_request","detail":"${e.message}"}]}""")
        }
    }
}
