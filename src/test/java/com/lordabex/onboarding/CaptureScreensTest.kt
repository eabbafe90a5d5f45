/*
 * Exercises the onboarding capture screens under Robolectric against the local Backend, with
 * camera permission granted before each test. The screens covered are the document stage,
 * any-document capture, other-trusted-document capture and PDF upload, and both selfie flows.
 * Camera input comes from CameraController: with frameSource null, captures succeed, while tests
 * that set it to blank JPEGs get nothing recognised, and tearDown clears it again. Outcomes are
 * checked through result codes and extras, the latest AlertDialog's title, and the user status
 * that the backend reports over HTTP for the token user-1.
 */
package com.lordabex.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import backend.Backend
import camera.CameraController
import client.OnboardingClient
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentCapturerActivity
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentPDFViewerActivity
import com.lordabex.onboarding.ui.view.SelfieCapturerActivity
import com.lordabex.onboarding.ui.view.SelfieWithChallengeCapturerActivity
import com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity
import commands.OnboardingCommandResult
import model.DocumentConfig
import model.DocumentStageConfig
import model.DocumentType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import results.OnboardingError
import results.OnboardingResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CaptureScreensTest {
    /**
     * The user id doubles as the bearer token that status() sends; a client with an empty user id
     * is how documentStageErrors causes an authentication failure.
     */
    private val client = OnboardingClient("user-1", "client-1")

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        // Granted for every test; the recreation test denies the permission again for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        // A blank-frame source left set would stop later captures from recognising anything, and a
        // leftover baseUrl would cut them off from the backend.
        CameraController.frameSource = null
        System.clearProperty("onboarding.baseUrl")
    }

    /** Lets time pass on the main looper (100 ms a step) until the condition holds, letting the backend answer. */
    private fun waitFor(condition: () -> Boolean) {
        // Tries up to 300 times, idling 100 ms of virtual time (30 s in all) with a short real
        // sleep each round. The condition is checked first, so one that already holds returns at
        // once. Unlike a silent wait, running out throws.
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Every activity gets the shared client as its "client" extra, and setClass targets the type
     * even when the caller passes a bare Intent().
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()) =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type).putExtra("client", client)).setup().get()

    /**
     * Performs a blocking GET of the user's status with the same bearer user and returns its
     * "user" object, which records uploaded documents and faces.
     */
    private fun status() = JSONObject(java.net.URL(Backend.baseUrl + "onboarding/user/status").openConnection()
        .apply { setRequestProperty("Authorization", "Bearer user-1") }.getInputStream().reader().readText()).getJSONObject("user")

    /**
     * Returns null when no dialog exists or the latest one has been closed, so a wait on a title
     * keeps polling until a matching dialog is showing.
     */
    private fun dialogText() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        ?.let { shadowOf(it).title.toString() }

    private fun Activity.result() = shadowOf(this).resultCode

    private fun documentStage(type: DocumentType, country: String, onboardingClient: OnboardingClient = client) =
        documentStageController(type, country, onboardingClient).get()

    /**
     * Returns the controller, not the activity, so a test can recreate the stage. askForPermission
     * defaults to false.
     */
    private fun documentStageController(type: DocumentType, country: String, onboardingClient: OnboardingClient = client, ask: Boolean = false) =
        Robolectric.buildActivity(IntermediateDocumentStageActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            IntermediateDocumentStageActivity::class.java).putExtra("client", onboardingClient).putExtra("typeStage", "ID_CARD")
            .putExtra("documentConfig", DocumentConfig(type, country)).putExtra("documentStageConfig", DocumentStageConfig())
            .putExtra("askForPermission", ask)).setup()

    @Test
    fun documentSidesAreCapturedWithTheCameraAndTheStageIsDone() {
        val stage = documentStage(DocumentType.IDCARD, "ESP")
        // The back side container becomes visible once the stage is ready to capture.
        waitFor { stage.findViewById<View>(R.id.back_side_container).isShown }
        for ((container, side) in listOf(R.id.front_side_container to "front", R.id.back_side_container to "back")) {
            stage.findViewById<View>(container).performClick()
            // Tapping a side starts the capture for a result; the capture is built from that exact
            // intent, so its extras match.
            val started = shadowOf(stage).nextStartedActivityForResult
            val capture = Robolectric.buildActivity(AnyDocumentCaptureActivity::class.java, started.intent).setup().get()
            waitFor { capture.isFinishing }
            assertEquals(Activity.RESULT_OK, capture.result())
            // The capture returns its image under the side's name, "front" or "back".
            assertNotNull(shadowOf(capture).resultIntent.getByteArrayExtra(side))
            // Feeds the capture's result back to the stage, which must then show that side's
            // thumbnail.
            shadowOf(stage).receiveResult(started.intent, capture.result(), shadowOf(capture).resultIntent)
            assertTrue(stage.findViewById<View>(if (side == "front") R.id.iv_front_side else R.id.iv_back_side).isShown)
        }
        // After both sides the stage finishes on its own with RESULT_OK and its documentConfig,
        // and the backend records an ID card.
        waitFor { stage.isFinishing }
        assertEquals(Activity.RESULT_OK, stage.result())
        assertNotNull(shadowOf(stage).resultIntent.getParcelableExtra<DocumentConfig>("documentConfig"))
        assertEquals("idcard", status().getJSONArray("documents").getJSONObject(0).getString("documents"))
    }

    @Test
    fun documentStageErrors() {
        // the backend refuses the document: retry is offered
        val refused = documentStage(DocumentType.HEALTHINSURANCECARD, "FRA")
        // The refusal shows the technical-error dialog, matched by its title string.
        waitFor { dialogText() == refused.getString(R.string.onboarding_error_title_technical) }
        // no user: the authentication failure is the stage's result
        val unknown = documentStage(DocumentType.IDCARD, "ESP", OnboardingClient("", "client-1"))
        waitFor { unknown.isFinishing }
        // Fails with util.RC_ERROR and carries a GeneralError under "onboardingError".
        assertEquals(util.RC_ERROR, unknown.result())
        assertTrue(shadowOf(unknown).resultIntent.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.GeneralError)
        // back cancels
        val left = documentStage(DocumentType.PASSPORT, "ESP")
        left.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, left.result())
    }

    @Test
    fun documentStageIsRecreatedBeforeItsIdAndWhileTheCameraIsAskedFor() {
        // no backend: the document id does not come
        System.setProperty("onboarding.baseUrl", "http://127.0.0.1:1/")
        // Denied so that a tap on a side has to ask for the camera, since ask is true.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val controller = documentStageController(DocumentType.IDCARD, "ESP", ask = true)
        // recreated with no id: a tap on a side asks for the camera
        controller.recreate().get().findViewById<View>(R.id.front_side_container).performClick()
        // the backend is back; recreated while the camera is asked for, then granted
        System.clearProperty("onboarding.baseUrl")
        // A second recreation while the request is pending; the grant is then delivered to the new
        // instance.
        val stage = controller.recreate().get()
        stage.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // the id is fetched again: a tap starts the capture
        waitFor { !stage.findViewById<View>(R.id.progress_bar).isShown }
        // The shadow must also report the permission as granted, or the tap would ask again
        // instead of starting the capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        stage.findViewById<View>(R.id.front_side_container).performClick()
        assertNotNull(shadowOf(stage).nextStartedActivityForResult)
    }

    @Test
    fun anyDocumentIsRecognisedOnBothSides() {
        // Given only a country, the default frames let both sides be recognised; the capture
        // finishes OK and the backend records an ID card.
        val capture = start(AnyDocumentCaptureActivity::class.java, Intent().putExtra("issuingCountry", "ESP"))
        waitFor { capture.isFinishing }
        assertEquals(Activity.RESULT_OK, capture.result())
        assertEquals("idcard", status().getJSONArray("documents").getJSONObject(0).getString("documents"))
    }

    @Test
    fun anyDocumentDialogs() {
        // nothing before the camera: the timeout offers manual capture, which uploads the picture as the chosen type
        CameraController.frameSource = { width, height -> jpeg(width, height) }
        val timeout = start(AnyDocumentCaptureActivity::class.java, Intent().putExtra("issuingCountry", "ESP"))
        waitFor { dialogText() == timeout.getString(R.string.doc_capture_timeout_title) }
        // an ID card where only passports are accepted
        CameraController.frameSource = null
        // An ArrayList is passed as a Serializable extra; only passports are allowed, so a
        // recognised ID card is refused.
        val types = arrayListOf(DocumentType.PASSPORT)
        val unaccepted = start(AnyDocumentCaptureActivity::class.java, Intent().putExtra("issuingCountry", "ESP").putExtra("allowedTypes", types))
        waitFor { dialogText() == unaccepted.getString(R.string.doc_capture_unaccepted_title) }
        // The dialog's message lists the accepted types.
        assertEquals("Accepted documents: passport", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // a country whose ID cards the backend does not take: not identified
        val unidentified = start(AnyDocumentCaptureActivity::class.java, Intent().putExtra("issuingCountry", "USA"))
        waitFor { dialogText() == unidentified.getString(R.string.doc_capture_unidentified_title) }
    }

    /**
     * A blank bitmap of the requested size, compressed as JPEG at quality 80, gives a frame with
     * nothing to recognise.
     */
    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    @Test
    fun otherTrustedDocumentTakesAtMostSixPagesAndBackCancels() {
        val capture = start(OtherTrustedDocumentCapturerActivity::class.java, Intent().putExtra("category", "bank"))
        waitFor { capture.findViewById<View>(R.id.capture_guide) != null }
        // Seven taps, one more than the six-page limit, so the last tap must be refused.
        repeat(7) { capture.findViewById<View>(R.id.capture_guide).performClick() }
        // Gives the snackbar time to be laid out before its text is searched for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val snackbar = capture.window.decorView.rootView.findViewsWithText(capture.getString(R.string.maxPagesReached))
        assertTrue(snackbar.isNotEmpty())
        // Back after capturing pages finishes with RESULT_OK, not RESULT_CANCELED, and reports the
        // cancellation as an OnboardingCommandResult.Cancelled extra.
        capture.onBackPressed()
        assertEquals(Activity.RESULT_OK, capture.result())
        assertTrue(shadowOf(capture).resultIntent.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult") is OnboardingCommandResult.Cancelled)
    }

    @Test
    fun otherTrustedDocumentGuideTappedBeforeTheFirstFrameTakesNothing() {
        // shown but not yet resumed: the guide is there, the camera has given no frame
        val capture = Robolectric.buildActivity(OtherTrustedDocumentCapturerActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            OtherTrustedDocumentCapturerActivity::class.java).putExtra("client", client)).create().start().visible().get()
        waitFor { capture.findViewById<View>(R.id.capture_guide) != null }
        capture.findViewById<View>(R.id.capture_guide).performClick()
        // No preview button appears, so the tap captured no page.
        assertTrue(capture.window.decorView.rootView.findViewsWithText(capture.getString(R.string.previewButtonText)).isEmpty())
    }

    /**
     * Wraps View.findViewsWithText with FIND_VIEWS_WITH_TEXT, which matches views whose text
     * contains the given string, ignoring case.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun otherTrustedDocumentPdfIsUploaded() {
        // Robolectric has no PdfDocument: the host writes the capture's PDF
        val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "otd.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        val viewer = start(OtherTrustedDocumentPDFViewerActivity::class.java,
            Intent().putExtra("pdfPath", pdf.toURI().toString()).putExtra("category", "bank"))
        viewer.findViewById<View>(R.id.otd_preview_upload).performClick()
        waitFor { viewer.isFinishing }
        assertEquals(Activity.RESULT_OK, viewer.result())
        // The backend names the uploaded document after the "category" extra.
        assertEquals("bank", status().getJSONArray("other_trusted_documents").getJSONObject(0).getString("name"))
    }

    @Test
    fun selfieIsTakenAndUploaded() {
        // Without the tutorial, the selfie is taken and uploaded straight away; the backend then
        // reports uploaded_face as true.
        val selfie = start(SelfieCapturerActivity::class.java, Intent().putExtra("typeSelfieProcess", "ADD_SELFIE").putExtra("withTutorial", false))
        waitFor { selfie.isFinishing }
        assertEquals(Activity.RESULT_OK, selfie.result())
        assertTrue(shadowOf(selfie).resultIntent.getParcelableExtra<OnboardingResult>("onboardingResult") is OnboardingResult.Success)
        assertTrue(status().getBoolean("uploaded_face"))
    }

    @Test
    fun selfieWithDocumentIsTakenAndUploaded() {
        val selfie = start(SelfieWithChallengeCapturerActivity::class.java)
        waitFor { selfie.isFinishing }
        assertEquals(Activity.RESULT_OK, selfie.result())
        assertTrue(shadowOf(selfie).resultIntent.getParcelableExtra<OnboardingResult>("onboardingResult") is OnboardingResult.Success)
    }

    @Test
    fun selfieScreensCancelOnBack() {
        // Blank frames keep both selfie screens from finishing on their own, so back is what ends
        // them.
        CameraController.frameSource = { width, height -> jpeg(width, height) }
        val selfie = start(SelfieCapturerActivity::class.java, Intent().putExtra("typeSelfieProcess", "ADD_SELFIE").putExtra("withTutorial", false))
        selfie.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, selfie.result())
        val challenge = start(SelfieWithChallengeCapturerActivity::class.java)
        challenge.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, challenge.result())
    }
}
