/*
 * Calls each API client taken from the app's Kodein container and checks the results against the
 * data that the Backend object serves and the values ApiRoutes records. The Backend is started and
 * reset before each test. Tests that change state, such as marking notifications read, paying an
 * order or creating a KYC process, read the result back within the same test.
 */
package seat.code.emobility.api

import android.os.Build
import backend.ApiRoutes
import backend.Backend
import common.result.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import passes.data.PassesRepository
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel
import seat.code.emobility.api.devices.model.UserDevicesApiModel
import seat.code.emobility.api.kyc.KycApi
import seat.code.emobility.api.kyc.model.KycProcessApiModel
import seat.code.emobility.api.kyc.model.KycProcessesApiModel
import seat.code.emobility.api.languagepreference.LanguagePreferenceApi
import seat.code.emobility.api.order.OrderApi

/** Each API through the app's container against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {

    /**
     * A getter, so each use reads the container of the current test's application.
     */
    private val di get() = (RuntimeEnvironment.getApplication() as EmobilityApplication).di.direct

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @Test
    fun customerNotificationsArePagedNewestFirstAndMarkedRead() {
        val api = di.instance<CustomerNotificationsApi>()
        val first = api.getCustomerNotifications(CustomerNotificationParamsApiModel(1, 10))
        // Page 1 with size 10 holds the ten newest, n25 down to n16. The sort check confirms that
        // createdOn descends in the same order.
        assertEquals((25 downTo 16).map { "n$it" }, first.map { it.id })
        assertEquals(first.sortedByDescending { it.createdOn }, first)
        assertTrue(first.all { it.readOn == null })

        api.markAsReadAllCustomerNotification()

        // Page 3 with size 10 starts at the 21st newest, so only n5 down to n1 of the 25 remain.
        val last = api.getCustomerNotifications(CustomerNotificationParamsApiModel(3, 10))
        assertEquals((5 downTo 1).map { "n$it" }, last.map { it.id })
        assertTrue(last.all { it.readOn != null })
    }

    @Test
    fun retriedOrderIsNoLongerUnpaid() {
        val api = di.instance<OrderApi>()
        assertEquals(listOf("o1", "o3"), api.getUnpaidOrders().map { it.id })
        // getDetailedOrder takes a pass id and returns that pass's orders. o1 also appears in the
        // unpaid list and has no paidOn yet.
        val detail = api.getDetailedOrder("pass-2")
        assertEquals(listOf("o1", "o2"), detail.map { it.id })
        assertNull(detail[0].paidOn)

        // Set before the retry, because the other tests show retries failing without it.
        ApiRoutes.paymentMethod = true
        api.retryPendingOrder("o1")

        assertEquals(listOf("o3"), api.getUnpaidOrders().map { it.id })
        // The same order o1 now has a paidOn time in the detail view as well.
        assertNotNull(api.getDetailedOrder("pass-2")[0].paidOn)
    }

    @Test
    fun languagePreferenceIsStoredOnTheBackend() {
        di.instance<LanguagePreferenceApi>().setLanguagePreference("es-ES")
        assertEquals("es-ES", ApiRoutes.locale)
    }

    @Test
    fun kycProcessIsCreatedWithTokenAndSupportedDocumentsAreRead() {
        val api = di.instance<KycApi>()
        // Before any process has been created, the status reads UNKNOWN.
        assertEquals(KycProcessApiModel.Status.UNKNOWN, api.getKycProcess().status)

        assertTrue(api.createKycProcess(KycProcessesApiModel.Usage.REGISTRATION).token.isNotEmpty())

        assertEquals(KycProcessApiModel.Status.REQUESTED, api.getKycProcess().status)
        // single() also checks that exactly one supported entry is issued by DE.
        val germany = api.getSupportedDocuments().documents.single { it.issuingCountry == "DE" }
        assertTrue(germany.idCardSupported && germany.passportSupported && !germany.drivingLicenseSupported)
    }

    @Test
    fun passesAreMappedToTheDomainModel() {
        // If the repository returns a failure, the cast throws a ClassCastException and fails the
        // test.
        val passes = (di.instance<PassesRepository>().getPasses() as Result.Success).value
        assertEquals(listOf("pass-1", "pass-2", "pass-3"), passes.map { it.id })
        // Of the three passes, only pass-3 maps to inactive.
        assertEquals(listOf(true, true, false), passes.map { it.active })
        // validityPeriodDuration is an ISO-8601 duration string, and P30D means thirty days.
        assertEquals("P30D", passes[1].validityPeriodDuration)
    }

    @Test
    fun userDeviceDescribesTheInstalledApp() {
        // The expected OS version is Robolectric's Build.VERSION.RELEASE, so the check follows
        // whichever SDK the test runs on.
        val device = UserDevicesApiModel.create()
        assertEquals("e-mobility", device.appName)
        assertEquals("1.0", device.appVersion)
        assertEquals(Build.VERSION.RELEASE, device.osVersion)
    }
}
