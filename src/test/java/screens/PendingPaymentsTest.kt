/*
 * Checks the pending payments list. Both unpaid orders show with their prices, and a retry fails
 * with an error until ApiRoutes.paymentMethod is set. Each successful retry then removes its
 * order, until the empty-list message appears.
 */
package screens

import backend.ApiRoutes
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import screens.ComposeScreen.click
import screens.ComposeScreen.texts
import screens.ComposeScreen.waitFor
import seat.code.emobility.orders.ui.view.PendingPaymentsOrdersActivity

@RunWith(RobolectricTestRunner::class)
class PendingPaymentsTest {

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @Test
    fun retriedPaymentLeavesTheListAndAFailedOneShowsItsError() {
        Robolectric.buildActivity(PendingPaymentsOrdersActivity::class.java).setup()
        waitFor("Daily pass")
        assertTrue(texts().containsAll(listOf("Monthly pass", "29.90 EUR", "4.50 EUR")))
        // Each unpaid order has its own Retry payment button.
        assertEquals(2, texts().count { it == "Retry payment" })

        // click taps the first Retry payment button. The payment method flag is not yet set, and
        // the screen shows the 001 error.
        click("Retry payment")
        waitFor("Something went wrong (001)")
        ApiRoutes.paymentMethod = true
        // Retry on the error view reloads the list, which brings the Retry payment buttons back.
        click("Retry")
        waitFor("Retry payment")
        // The first button now belongs to Monthly pass, which leaves the list once it is paid.
        click("Retry payment")
        waitFor("Monthly pass", shown = false)
        assertEquals(listOf("Daily pass"), texts().filter { it.endsWith("pass") })
        // Paying the one remaining order empties the list.
        click("Retry payment")
        waitFor("No pending payments")
    }
}
