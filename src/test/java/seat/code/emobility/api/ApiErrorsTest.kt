/*
 * Checks how API failures turn into errors. A 500 reply and a dropped connection both surface as
 * ApiException code 500, and an unreadable body as code 1001 that is also passed to
 * exceptionReporter. Each purchase failure from the Backend maps to its own PurchasePassError. The
 * first test talks to a local socket server chosen through the api.baseUrl property. tearDown
 * closes that server, clears the property and restores the reporter saved when the test instance
 * was created.
 */
package seat.code.emobility.api

import backend.ApiRoutes
import backend.Backend
import common.error.ApiException
import common.result.Result
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import passes.data.PurchasesRepository
import passes.domain.PurchasePassError
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel
import seat.code.emobility.api.order.OrderApi

@RunWith(RobolectricTestRunner::class)
class ApiErrorsTest {

    /** A server that answers every connection with [answer], or drops it when that is null. */
    private var answer: String? = null
    /**
     * Bound to a free loopback port for each test instance, but only the first test starts
     * accepting on it.
     */
    private val faulty = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    private val di get() = (RuntimeEnvironment.getApplication() as EmobilityApplication).di.direct

    /**
     * The accept loop ends when tearDown closes the socket: accept then throws, runCatching
     * absorbs the exception, and isClosed stops the while loop.
     */
    private fun useFaultyServer() {
        thread(isDaemon = true) {
            while (!faulty.isClosed) runCatching {
                faulty.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(8192))
                    answer?.let { socket.getOutputStream().write(it.toByteArray()) }
                }
            }
        }
        System.setProperty("api.baseUrl", "http://127.0.0.1:${faulty.localPort}")
    }

    private fun ok(body: String) =
        "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.api+json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body"

    /**
     * Saved when the instance is created, so tearDown can put it back after a test swaps in a
     * collecting reporter.
     */
    private val reporter = exceptionReporter

    @After
    fun tearDown() {
        faulty.close()
        System.clearProperty("api.baseUrl")
        exceptionReporter = reporter
    }

    @Test
    fun serverErrorAndDroppedConnectionGive500AndMalformedBodyGivesReported1001() {
        useFaultyServer()
        val notifications = di.instance<CustomerNotificationsApi>()
        val page = CustomerNotificationParamsApiModel(1, 10)

        answer = "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        assertEquals("500", assertThrows(ApiException::class.java) { notifications.getCustomerNotifications(page) }.code)
        // The repository turns the same 500 into a Failure holding PurchasePassError.Unknown
        // instead of throwing.
        assertEquals(Result.Failure(PurchasePassError.Unknown), di.instance<PurchasesRepository>().purchasePass("pass-1"))

        // With no answer, the server closes the connection without replying, and that also comes
        // out as code 500.
        answer = null
        assertEquals("500", assertThrows(ApiException::class.java) { di.instance<OrderApi>().getUnpaidOrders() }.code)

        val reported = mutableListOf<Throwable>()
        // Collects reported throwables, so the test can check that the parse failure was reported
        // exactly once and with the same message.
        exceptionReporter = ExceptionReporter { reported += it }
        answer = ok("""{"data":[{"type":"customer-notification","id":"1","attributes":{"feedbackLevel":"BOGUS"}}]}""")
        val malformed = assertThrows(ApiException::class.java) { notifications.getCustomerNotifications(page) }
        assertEquals("1001", malformed.code)
        // The message must name the field that could not be read. It is also passed as the
        // assertion message, so a failing run prints it.
        assertTrue(malformed.message!!, malformed.message!!.contains("feedbackLevel"))
        assertEquals(malformed.message, reported.single().message)
    }

    @Test
    fun eachPurchaseErrorCodeReachesItsError() {
        // This test uses the Backend rather than the local server, so it starts the Backend
        // itself.
        Backend.start()
        Backend.reset()
        val purchases = di.instance<PurchasesRepository>()

        // Each pass id produces a different failure from the Backend. pass-1 fails only until a
        // payment method is set.
        assertEquals(Result.Failure(PurchasePassError.Code001), purchases.purchasePass("pass-1"))
        assertEquals(Result.Failure(PurchasePassError.Code1000), purchases.purchasePass("pass-9"))
        assertEquals(Result.Failure(PurchasePassError.Code1001), purchases.purchasePass("pass-3"))
        ApiRoutes.paymentMethod = true
        assertEquals(Result.Success(Unit), purchases.purchasePass("pass-1"))
        // Buying pass-1 a second time, after the first purchase succeeded, fails with Code1018.
        assertEquals(Result.Failure(PurchasePassError.Code1018), purchases.purchasePass("pass-1"))
    }
}
