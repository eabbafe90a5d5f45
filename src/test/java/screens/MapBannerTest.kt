/*
 * Checks the map banner activity. It shows one banner for pending payments and one for unread
 * notifications, each banner opens its own screen, and both disappear once nothing is pending or
 * unread. The pending state is changed directly through the OrderApi and CustomerNotificationsApi
 * from the app's container. The activity is then paused and resumed before the test waits for the
 * banners to go.
 */
package screens

import backend.ApiRoutes
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import screens.ComposeScreen.click
import screens.ComposeScreen.texts
import screens.ComposeScreen.waitFor
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.order.OrderApi
import seat.code.emobility.mapbanner.ui.view.MapBannerActivity
import seat.code.emobility.notificationcenter.ui.view.NotificationCenterActivity
import seat.code.emobility.orders.ui.view.PendingPaymentsOrdersActivity

@RunWith(RobolectricTestRunner::class)
class MapBannerTest {

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @Test
    fun bannersOpenTheirScreensAndGoOnceNothingIsPendingOrUnread() {
        val controller = Robolectric.buildActivity(MapBannerActivity::class.java).setup()
        waitFor("You have pending payments")
        waitFor("You have unread notifications")
        click("You have pending payments")
        // The tap only records a start intent, whose component names the screen the banner opens.
        assertEquals(PendingPaymentsOrdersActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        click("You have unread notifications")
        assertEquals(NotificationCenterActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)

        val di = EmobilityApplication.instance.di.direct
        // In the other tests, retries fail until this flag is set, so it is set before the retries
        // below.
        ApiRoutes.paymentMethod = true
        // Retries every unpaid order returned by the Backend, so no payment is left pending.
        di.instance<OrderApi>().run { getUnpaidOrders().forEach { retryPendingOrder(it.id) } }
        di.instance<CustomerNotificationsApi>().markAsReadAllCustomerNotification()
        // Pausing and resuming the activity precedes the waits below, which expect both banners to
        // be gone once it resumes.
        controller.pause().resume()
        waitFor("You have pending payments", shown = false)
        waitFor("You have unread notifications", shown = false)
        // With both banners gone, the screen shows no text at all.
        assertEquals(emptyList<String>(), texts())
    }
}
