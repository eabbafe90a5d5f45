/*
 * Checks the document registration list and the upload-by-type screen. It covers which upload deep
 * link a chosen document starts, how the upload hands an OnboardingConfig to the next activity for
 * a result, and how the user status returned from that activity marks each document. Events
 * recorded by the container's Tracker are read back as name-to-params pairs and compared as exact
 * lists, so any extra or reordered event fails a test. The Backend object is started and reset
 * before each test.
 */
package screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import backend.Backend
import configuration.OnboardingConfig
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
import seat.code.emobility.api.kyc.KycApi
import seat.code.emobility.api.kyc.model.KycProcessApiModel
import seat.code.emobility.documents.ui.view.RegisterDocumentsActivity
import seat.code.emobility.documents.ui.view.UploadDocumentsByTypeActivity
import stages.DocumentType
import tracking.Tracker

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {

    /**
     * A getter rather than a stored value, so each use reads the container of the application
     * instance of the current test.
     */
    private val di get() = EmobilityApplication.instance.di.direct
    /**
     * Flattens every recorded event to a (name, params) pair, so it can be compared directly with
     * the expected lists below.
     */
    private val tracked get() = di.instance<Tracker>().events.map { it.name to it.params }

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @Test
    fun registrationDocumentsOpenTheirUploadAndAreTracked() {
        val activity = Robolectric.buildActivity(RegisterDocumentsActivity::class.java).setup().get()
        waitFor("Driver licence")
        // drop(1) skips the first text on screen, leaving the three document names in the order
        // they are shown.
        assertEquals(listOf("ID card", "Passport", "Driver licence"), texts().drop(1))
        click("Passport")
        // Robolectric records started activities instead of launching them, so the intent the tap
        // produced is read from the activity's shadow.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("emobility://app/documents/upload?documentsType=passport&usage=REGISTRATION", started.dataString)
        // Resolving the intent through the package manager checks that the deep link is routed to
        // the upload screen, not just that it is well formed.
        assertEquals(UploadDocumentsByTypeActivity::class.java.name, started.resolveActivity(activity.packageManager).className)
        assertEquals(listOf(
            "RegistrationScreen" to mapOf("Screen" to "Registration - Documents"),
            "RegistrationDocument" to mapOf("Screen" to "Registration - Documents", "Document" to "passport")
        ), tracked)
    }

    @Test
    fun uploadStartsTheOnboardingWithAKycTokenAndMarksEachDocumentByItsResult() {
        // documentsType lists several types separated by commas, and each one becomes its own
        // entry on the screen.
        val link = Uri.parse("emobility://app/documents/upload?documentsType=idcard,passport&usage=REGISTRATION")
        val activity = Robolectric.buildActivity(UploadDocumentsByTypeActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        waitFor("Passport")
        // Both documents start out with the To upload status.
        assertEquals(2, texts().count { it == "To upload" })
        click("Upload")
        // The onboarding activity is started only after background work finishes, so await polls
        // until Robolectric has recorded the start.
        val started = ComposeScreen.await { shadowOf(activity).nextStartedActivityForResult }!!
        val config = started.intent.getParcelableExtra<OnboardingConfig>("config")!!
        assertEquals(listOf(DocumentType.ID_CARD, DocumentType.PASSPORT), config.stages.map { it.type })
        // The two config fields are compared with each other rather than with a fixed value, so
        // the check holds whatever token is issued.
        assertEquals(config.environment, config.client.token)
        // Tapping Upload left the KYC process on the backend in the REQUESTED state.
        assertEquals(KycProcessApiModel.Status.REQUESTED, di.instance<KycApi>().getKycProcess().status)

        // The returned status lists only idcard among its documents. Passport was also requested,
        // so it is expected to be marked Failed.
        val status = """{"uploaded_face":false,"documents":[{"documents":"idcard"}],"other_trusted_documents":[]}"""
        // Delivers the onboarding result to the screen as if the started activity had finished
        // with RESULT_OK and this status extra.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("userStatus", status))
        waitFor("Failed")
        // subList(1, 5) skips the first text and reads name and status pairs: idcard is Uploaded
        // and passport is Failed.
        assertEquals(listOf("ID card", "Uploaded", "Passport", "Failed"), texts().subList(1, 5))
        assertEquals(listOf(
            "ScreenDocumentType" to mapOf("Screen" to "Upload Documents", "Document Type" to "idcard,passport"),
            "DocumentSuccess idcard" to mapOf("Screen" to "Upload Documents", "Result" to "Success"),
            "DocumentFail passport" to mapOf("Screen" to "Upload Documents", "Result" to "Fail")
        ), tracked)
    }
}
