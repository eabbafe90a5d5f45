/*
 * Checks the notification center. It pages through the Backend's notifications with Load more and
 * marks them read, and it shows how a failed or malformed load is displayed and retried. The
 * second test points the app at a local socket server instead, by setting the api.baseUrl system
 * property. tearDown closes that server and clears the property after every test.
 */
package screens

import backend.Backend
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import screens.ComposeScreen.click
import screens.ComposeScreen.texts
import screens.ComposeScreen.waitFor
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel
import seat.code.emobility.notificationcenter.ui.view.NotificationCenterActivity

@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    /**
     * Port 0 lets the system pick a free port on the loopback address. JUnit creates a new
     * instance per test, so each test gets its own server, including the test that never accepts
     * on it.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("api.baseUrl")
    }

    @Test
    fun showsNotificationsPageByPageAndMarksThemRead() {
        Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        // The newest notification comes first. Notification 15 is not on the first page and only
        // appears after Load more.
        waitFor("Notification 25")
        assertTrue(texts().containsAll(listOf("Message number 25", "INFO", "SUCCESS", "WARNING", "IMPORTANT")))
        assertFalse("Notification 15" in texts())
        assertEquals(10, texts().count { it == "New" })

        click("Load more")
        waitFor("Notification 15")
        click("Load more")
        waitFor("Notification 1")
        // New stays on exactly ten entries after all pages are loaded, even though the next
        // assertion finds every notification marked read on the backend.
        assertEquals(10, texts().count { it == "New" })
        // Once the last page has loaded, the Load more button is gone.
        assertFalse("Load more" in texts())
        val api = EmobilityApplication.instance.di.direct.instance<CustomerNotificationsApi>()
        // Page 1 with size 25 covers all the notifications, and each must have a readOn time after
        // the screen has loaded them.
        assertTrue(api.getCustomerNotifications(CustomerNotificationParamsApiModel(1, 25)).all { it.readOn != null })
    }

    @Test
    fun failedLoadShowsItsErrorAndRetryLoads() {
        var answer: String? = null
        // Serves connections on a daemon thread. It reads up to 8192 bytes of the request and then
        // writes answer, or closes without replying while answer is null, which the screen shows
        // as NETWORK. When tearDown closes the socket, accept throws, runCatching absorbs the
        // exception and the isClosed check ends the loop.
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching {
                server.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(8192))
                    answer?.let { socket.getOutputStream().write(it.toByteArray()) }
                }
            }
        }
        // Set before the activity is built, so its first load already goes to the local server.
        System.setProperty("api.baseUrl", "http://127.0.0.1:${server.localPort}")
        Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        waitFor("Notifications could not be loaded (NETWORK)")

        // An unrecognized feedbackLevel makes the body unreadable, and the screen reports that as
        // UNKNOWN rather than NETWORK.
        answer = ok("""{"data":[{"type":"customer-notification","id":"1","attributes":{"feedbackLevel":"BOGUS"}}]}""")
        click("Retry")
        waitFor("Notifications could not be loaded (UNKNOWN)")

        answer = ok("""{"data":[{"type":"customer-notification","id":"1","attributes":{"title":"Welcome","createdOn":"2024-05-01T10:00:00.000Z"}}]}""")
        click("Retry")
        waitFor("Welcome")
        // After a successful retry, the error view and its Retry button are gone.
        assertFalse("Retry" in texts())
    }

    /**
     * Content-Length uses body.length, the number of characters. This matches the byte count only
     * for ASCII bodies, such as the ones used here.
     */
    private fun ok(body: String) =
        "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.api+json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body"
}
