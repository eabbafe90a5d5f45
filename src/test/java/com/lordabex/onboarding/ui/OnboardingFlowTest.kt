/*
 * Drives the onboarding screens end to end under Robolectric against a local backend. Each test
 * builds a screen from an Intent, steps the main looper until the expected UI appears, hands back
 * the results of the activities the screen starts, and checks the result code and extras the
 * screen finishes with. The status screen takes an OnboardingConfig holding a token, a client, the
 * stages and whether they run in order. Helpers read and click RecyclerView rows, deliver activity
 * results and upload data through the shared client. Some checks wait for events in
 * OnboardingRoutes.events, a list of (token, JSON object) pairs matched on token and the "event"
 * field.
 */
package com.lordabex.onboarding.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.OnboardingRoutes
import client.OnboardingClient
import com.lordabex.onboarding.R
import com.lordabex.onboarding.ui.view.country.CountrySelectionActivity
import com.lordabex.onboarding.ui.view.countrydialog.CountryConfigDialog
import com.lordabex.onboarding.ui.view.selection.CountryDocumentSelectionActivity
import com.lordabex.onboarding.ui.view.status.StatusActivity
import com.lordabex.onboarding.ui.view.tutorial.TutorialActivity
import configuration.OnboardingConfig
import detector.AiDocumentDetector
import events.EventDispatcher
import events.EventDispatcherProvider
import events.EventSource
import model.DocumentConfig
import model.DocumentStageConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import results.OnboardingError
import results.OnboardingResult
import stages.DocumentType
import stages.OnboardingStage
import utils.ResultCodes

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    /**
     * A getter rather than a stored value, so every use reads the application Robolectric created
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shared client for token "user-1", the same token status() uses by default, so data uploaded
     * here belongs to the user the status screen asks about; countryDialog and documentSelector
     * also pass this client to their screens.
     */
    private val client = OnboardingClient("user-1", "demo")

    /**
     * Runs before every test: the backend is started and then reset, so checks such as the exact
     * event list for "user-2" see only what the current test caused.
     */
    @Before
    fun startBackend() {
        Backend.start()
        Backend.reset()
    }

    /**
     * Runs after every test, even one that fails before clearing the base URL override itself, so
     * a failing address never leaks into the next test.
     */
    @After
    fun clearSettings() {
        System.clearProperty("onboarding.baseUrl")
    }

    /**
     * Polls up to 100 times. Each round runs the queued main-looper tasks, returns as soon as the
     * condition holds, and otherwise sleeps 50 ms so background network threads can finish; that
     * is about 5 s at most. After the last round it checks once more and fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            // Robolectric runs tasks posted to the main thread only when the looper is idled, so
            // results that background work posts back would never reach the views without this
            // call.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        assertTrue("timed out", condition())
    }

    /**
     * Forces a measure and layout at 1000 by 4000 px so the RecyclerView creates and binds its
     * rows, then returns one text per attached row: the row itself if it is a TextView, otherwise
     * the child at index child of the row's ViewGroup. For the status list, child 0 gives names
     * such as "Selfie" and child 1 statuses such as "TO_DO". Only rows laid out in that area are
     * read, not the adapter's full count.
     */
    private fun rows(activity: Activity, id: Int, child: Int = 0): List<String> {
        val list = activity.findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { ((it as? TextView) ?: (it as android.view.ViewGroup).getChildAt(child) as TextView).text.toString() }
    }

    /**
     * Calls rows first so that the row views exist, then clicks the first row whose first text
     * equals text; first throws NoSuchElementException when nothing matches. Idling afterwards
     * lets the click handlers run.
     */
    private fun clickRow(activity: Activity, id: Int, text: String) {
        val list = activity.findViewById<RecyclerView>(id)
        rows(activity, id)
        (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
            ((row as? TextView) ?: (row as android.view.ViewGroup).getChildAt(0) as TextView).text == text
        }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Imitates returning from a started activity: pause, then receiveResult, which finds the
     * request code recorded for that intent and calls onActivityResult, then resume, in the order
     * a real return follows.
     */
    private fun <T : Activity> returnTo(controller: ActivityController<T>, started: ShadowActivity.IntentForResult, code: Int, data: Intent?) {
        controller.pause()
        shadowOf(controller.get()).receiveResult(started.intent, code, data)
        controller.resume()
    }

    /**
     * Posts json to path through the shared client and blocks until its callback runs, so the
     * backend holds the data before the screen is told the stage ended.
     */
    private fun upload(path: String, json: String) {
        var done = false
        client.call("POST", path, json) { done = true }
        waitFor { done }
    }

    /**
     * Builds StatusActivity through create, start and resume, with a fresh OnboardingClient for
     * the same token, and returns the controller so tests can deliver results or recreate it.
     * Stages run in order unless sequential is false.
     */
    private fun status(vararg stages: OnboardingStage, token: String = "user-1", sequential: Boolean = true) =
        Robolectric.buildActivity(
            StatusActivity::class.java,
            Intent(app, StatusActivity::class.java)
                .putExtra("config", OnboardingConfig(token, OnboardingClient(token, "demo"), stages.toList(), sequential))
        ).setup()

    /**
     * The most recent AlertDialog; the cast throws if none has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun stepSelectorRunsASelfieAndAnIdCardStage() {
        // With sequential stages the second starts BLOCKED until the first is DONE; "SELECT" means
        // the ID card country is still to be picked.
        val controller = status(OnboardingStage(DocumentType.SELFIE), OnboardingStage(DocumentType.ID_CARD, "SELECT"))
        val activity = controller.get()
        val statuses = { rows(activity, R.id.stages_recycler_view, 1) }
        waitFor { statuses() == listOf("TO_DO", "BLOCKED") }
        assertEquals(listOf("Selfie", "ID card"), rows(activity, R.id.stages_recycler_view))

        // Clicking a blocked stage must start no activity.
        activity.onStageClicked(1)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.onStageClicked(0)
        val selfie = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.lordabex.onboarding.ui.view.SelfieCapturerActivity" to 1, selfie.intent.component!!.className to selfie.requestCode)
        // The selfie is uploaded before the OK result is delivered, so the refresh that follows
        // sees the stage as DONE and unblocks the ID card stage.
        upload("user/selfie", "{}")
        returnTo(controller, selfie, Activity.RESULT_OK, Intent().putExtra("onboardingResult", OnboardingResult.Success()))
        waitFor { statuses() == listOf("DONE", "TO_DO") }

        activity.onStageClicked(1)
        val country = shadowOf(activity).nextStartedActivityForResult
        // Because the country is "SELECT", the stage first opens CountryConfigDialog for its type;
        // the code returned, "ESP", must reach the DocumentConfig of the document activity started
        // next.
        assertEquals(CountryConfigDialog::class.java.name to "ID_CARD", country.intent.component!!.className to country.intent.getStringExtra("typeStage"))
        returnTo(controller, country, Activity.RESULT_OK, Intent().putExtra("issuingCountry", "ESP"))
        val document = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity", document.intent.component!!.className)
        assertEquals("ESP", document.intent.getParcelableExtra<DocumentConfig>("documentConfig")!!.selectedCountry)
        upload("user/documents", """{"type":"idcard","country":"ESP"}""")
        // Stores the front and back sides of the document created above, waiting for each call in
        // turn.
        listOf("front", "back").forEach { var done = false; client.call("PUT", "user/documents/idcard-1/sides/$it", "{}") { done = true }; waitFor { done } }
        returnTo(controller, document, Activity.RESULT_OK, null)

        // The finish button appears only once every stage is done; clicking it returns RESULT_OK
        // with a userStatus JSON and records OnboardingSucceeded for "user-1".
        val finish = activity.findViewById<Button>(R.id.button_start_onboarding)
        waitFor { finish.visibility == View.VISIBLE }
        finish.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(JSONObject(shadowOf(activity).resultIntent.getStringExtra("userStatus")!!).getBoolean("uploaded_face"))
        waitFor { OnboardingRoutes.events.toList().any { it.first == "user-1" && it.second["event"].asString == "OnboardingSucceeded" } }
    }

    @Test
    fun invalidConfigurationAndRefusedCredentialsEndWithTheirError() {
        // No stages makes the config invalid, and the screen finishes at once with a Config error.
        // An empty token fails only after the backend answers, so that case waits for isFinishing.
        val invalid = status().get()
        assertEquals(ResultCodes.error, shadowOf(invalid).resultCode)
        assertTrue(shadowOf(invalid).resultIntent.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.Config)

        val refused = status(OnboardingStage(DocumentType.SELFIE), token = "").get()
        waitFor { refused.isFinishing }
        assertEquals(ResultCodes.error, shadowOf(refused).resultCode)
        assertTrue(shadowOf(refused).resultIntent.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.GeneralError)
    }

    @Test
    fun connectionFailureOffersRetryAndBackAsksBeforeExiting() {
        // Points the base URL at local port 1, where nothing is expected to listen, so the first
        // load fails and shows the "No connection" dialog.
        System.setProperty("onboarding.baseUrl", "http://127.0.0.1:1/")
        val activity = status(OnboardingStage(DocumentType.ANY_DOCUMENT), sequential = false).get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("No connection", shadowOf(dialog()).title)
        // The override is removed before tapping retry, so the second attempt reaches the backend
        // and the list appears; the document detector must be loaded by then.
        System.clearProperty("onboarding.baseUrl")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.findViewById<View>(R.id.stages_recycler_view).visibility == View.VISIBLE }
        assertEquals(listOf("TO_DO"), rows(activity, R.id.stages_recycler_view, 1))
        assertTrue(AiDocumentDetector.isLoaded)

        // Back asks for confirmation first; the negative button leaves with RESULT_CANCELED.
        activity.onBackPressed()
        assertEquals("Exit verification?", shadowOf(dialog()).title)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun crashIsReportedToTheBackendAndHandedOn() {
        var handedOn: Throwable? = null
        // A recording handler is installed before the screen is built, so the screen wraps it. The
        // test then calls whatever handler is installed directly instead of throwing. The crash
        // must reach the recording handler and be reported as UncaughtException. The handler is
        // set back to null so later tests keep the default.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> handedOn = e }
        status(OnboardingStage(DocumentType.SELFIE))
        val crash = IllegalStateException("boom")
        Thread.currentThread().uncaughtExceptionHandler!!.uncaughtException(Thread.currentThread(), crash)
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(crash, handedOn)
        waitFor { OnboardingRoutes.events.toList().any { it.first == "user-1" && it.second["event"].asString == "UncaughtException" } }
    }

    /**
     * Opens CountryConfigDialog with the shared client and the stage type whose countries it
     * lists.
     */
    private fun countryDialog(type: String) = Robolectric.buildActivity(
        CountryConfigDialog::class.java,
        Intent(app, CountryConfigDialog::class.java).putExtra("onboardingClient", client).putExtra("typeStage", type)
    ).setup().get()

    @Test
    fun countryDialogSearchesTheCountriesOfTheTypeAndReturnsTheCode() {
        // The RESIDENCE_PERMIT list starts with a "Select a country" header. "qqqq" leaves no row,
        // header included, and the misspelled "spian" still finds Spain. Picking Spain and
        // pressing continue returns the code "ESP".
        val activity = countryDialog("RESIDENCE_PERMIT")
        waitFor { rows(activity, R.id.recycler_view_countries).isNotEmpty() }
        assertEquals(listOf("Select a country", "Germany", "Spain"), rows(activity, R.id.recycler_view_countries))
        val search = activity.findViewById<EditText>(R.id.edittext)
        search.setText("qqqq")
        assertEquals(emptyList<String>(), rows(activity, R.id.recycler_view_countries))
        search.setText("spian")
        assertEquals(listOf("Spain"), rows(activity, R.id.recycler_view_countries))
        clickRow(activity, R.id.recycler_view_countries, "Spain")
        activity.findViewById<Button>(R.id.button_continue).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ESP", shadowOf(activity).resultIntent.getStringExtra("issuingCountry"))
    }

    @Test
    fun countryDialogRetriesAFailedLoadAndBackCancels() {
        // The first load fails against port 1 and shows the retry button. After the override is
        // cleared, retry loads the 7 rows for ID_CARD. Back then returns RESULT_CANCELED.
        System.setProperty("onboarding.baseUrl", "http://127.0.0.1:1/")
        val activity = countryDialog("ID_CARD")
        val retry = activity.findViewById<Button>(R.id.buttonRetry)
        waitFor { retry.visibility == View.VISIBLE }
        System.clearProperty("onboarding.baseUrl")
        retry.performClick()
        waitFor { rows(activity, R.id.recycler_view_countries).size == 7 }
        activity.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun countrySelectionReturnsTheCodeOfThePickedCountry() {
        // The screen gets the shown names and a name-to-code map as extras. The misspelled query
        // "frnce" still finds France, and clicking the row alone sets the result code from the
        // map.
        val activity = Robolectric.buildActivity(
            CountrySelectionActivity::class.java,
            Intent(app, CountrySelectionActivity::class.java)
                .putExtra("availableTranslatedCountries", arrayListOf("Select a country", "France", "Spain"))
                .putExtra("availableTranslatedCorrespondences", hashMapOf("France" to "FRA", "Spain" to "ESP"))
        ).setup().get()
        activity.findViewById<SearchView>(R.id.country_search_view).setQuery("frnce", false)
        assertEquals(listOf("France"), rows(activity, R.id.recycler_view_countries))
        clickRow(activity, R.id.recycler_view_countries, "France")
        assertEquals("FRA", shadowOf(activity).resultIntent.getStringExtra("issuingCountry"))
    }

    /**
     * Opens the document selector with no allowed types, the shared client, a default stage config
     * and the given country ("SELECT" or a code).
     */
    private fun documentSelector(country: String) = Robolectric.buildActivity(
        CountryDocumentSelectionActivity::class.java,
        Intent(app, CountryDocumentSelectionActivity::class.java)
            .putExtra("allowedTypes", arrayListOf<model.DocumentType>())
            .putExtra("client", client)
            .putExtra("documentStageConfig", DocumentStageConfig())
            .putExtra("selectedCountry", country)
    ).setup()

    @Test
    fun documentSelectorPicksTheCountryAndStartsTheCapture() {
        // With "SELECT" the screen fills in a country itself (the next test shows it depends on
        // the default locale) and lists that country's document types. Start stays disabled until
        // a country is picked through CountrySelectionActivity; after "ESP" comes back, Spain is
        // shown and start is enabled.
        val controller = documentSelector("SELECT")
        val activity = controller.get()
        val start = activity.findViewById<Button>(R.id.button_start_doc_capture)
        val country = activity.findViewById<TextView>(R.id.issuingCountryV)
        waitFor { country.text == "United States" }
        assertEquals(listOf("Passport", "Driver licence"), rows(activity, R.id.lv_document_types))
        assertTrue(!start.isEnabled)

        activity.findViewById<View>(R.id.selectCountry).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CountrySelectionActivity::class.java.name, picker.intent.component!!.className)
        returnTo(controller, picker, Activity.RESULT_OK, Intent().putExtra("issuingCountry", "ESP"))
        assertEquals("Spain", country.text)
        assertTrue(start.isEnabled)

        // Start launches the capture activity, and its RESULT_OK becomes the selector's own
        // result.
        start.performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity", capture.intent.component!!.className)
        returnTo(controller, capture, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun documentSelectorOutsideItsCountriesAndAFailedCapture() {
        // a locale whose country the backend does not list: no document types, the country is to be picked
        val locale = java.util.Locale.getDefault()
        // The default locale is JVM-wide state, so it is restored in finally; otherwise later
        // tests would run under it.
        java.util.Locale.setDefault(java.util.Locale.JAPAN)
        try {
            val activity = documentSelector("SELECT").get()
            // The document list stays empty here, so the test waits for the progress bar to hide
            // rather than for rows.
            waitFor { activity.findViewById<View>(R.id.progress_bar).visibility == View.INVISIBLE }
            assertEquals(emptyList<String>(), rows(activity, R.id.lv_document_types))
        } finally {
            java.util.Locale.setDefault(locale)
        }
        // the capture ends with an error: the selector passes it on
        val controller = documentSelector("ESP")
        val activity = controller.get()
        waitFor { activity.findViewById<Button>(R.id.button_start_doc_capture).isEnabled }
        activity.findViewById<Button>(R.id.button_start_doc_capture).performClick()
        // An error result from the capture, with its OnboardingError, must be passed on unchanged
        // as the selector's result.
        returnTo(controller, shadowOf(activity).nextStartedActivityForResult, ResultCodes.error, Intent().putExtra("onboardingError", OnboardingError.Technical()))
        assertEquals(ResultCodes.error, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getParcelableExtra<OnboardingError>("onboardingError") is OnboardingError.Technical)
    }

    @Test
    fun optionalStageStartsAndARecreatedStepSelectorReportsOnePause() {
        // A single optional selfie stage for "user-11" starts with TO_DO and opens the capture
        // with request code 1.
        val controller = status(OnboardingStage(DocumentType.SELFIE, isOptional = true), token = "user-11")
        waitFor { rows(controller.get(), R.id.stages_recycler_view, 1) == listOf("TO_DO") }
        controller.get().onStageClicked(0)
        assertEquals(1, shadowOf(controller.get()).nextStartedActivityForResult.requestCode)
        // the app goes to the background once after a rotation
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Sets the process to STARTED before recreating and to CREATED afterwards, so the app
        // leaves the foreground once while the screen is recreated.
        process.currentState = Lifecycle.State.STARTED
        controller.recreate()
        process.currentState = Lifecycle.State.CREATED
        val pauses = { OnboardingRoutes.events.toList().count { it.first == "user-11" && it.second["event"].asString == "OnboardingPaused" } }
        // Waits for the first pause event, then sleeps 300 ms so a duplicate would have time to
        // arrive before the count is checked to be exactly one.
        waitFor { pauses() > 0 }
        Thread.sleep(300)
        assertEquals(1, pauses())
    }

    @Test
    fun tutorialShowsTheTipsAndReportsTheAnswer() {
        // Sets the dispatcher before the tutorials are built, so their events are recorded under
        // "user-2". The first tutorial shows 3 tips and returns RESULT_OK on ready; the second
        // returns RESULT_CANCELED on back. The two events must arrive in exactly that order.
        EventDispatcherProvider.init(EventDispatcher("user-2", EventSource.alice))
        val ready = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        assertEquals(3, rows(ready, R.id.instructionsRecyclerView).size)
        assertTrue(ready.findViewById<TextView>(R.id.subtitleTextView).text.endsWith("Keep your face inside the frame."))
        ready.findViewById<Button>(R.id.tutorial_ready).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(ready).resultCode)

        val back = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        back.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        waitFor {
            OnboardingRoutes.events.toList().filter { it.first == "user-2" }.map { it.second["event"].asString } ==
                listOf("SelfieCaptureReadyPressed", "SelfieCaptureReadyCanceled")
        }
    }
}
