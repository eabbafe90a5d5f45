/*
 * Tests several ride screens, each started by Robolectric without extras. They cover unpairing,
 * the engine-assistant switch, `ToggleTextButton`, project and service choice, and trip
 * onboarding. `start` builds an activity and settles until a per-test condition holds. `settle`
 * drives the main looper with 25 ms real sleeps, up to about five seconds, unless the screen
 * finishes first. Results are read from views, shadows, `MotorcyclePairing` and
 * `ProjectSelection`, and `tearDown` clears the multi-project property one test sets.
 */
package ride

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.unpair.ui.UnpairMotorcycleActivity
import backend.Backend
import code.seat.emobility.triponboarding.view.TripOnboardingFromRequisiteActivity
import java.io.File
import java.time.Duration
import onboardingbase.TripOnboardingBaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pairing.MotorcyclePairing
import seat.code.emobility.R
import seat.code.emobility.engineassistant.view.EngineAssistantActivity
import seat.code.emobility.main.view.custom.ToggleTextButton
import seat.code.emobility.projectselector.data.ProjectSelection
import seat.code.emobility.projectselector.ui.view.ProjectSelectorActivity
import seat.code.emobility.projectserviceselector.ui.view.ProjectServiceSelectorActivity

/** Unpairing, the engine assistant, the toggle button, project and service choice, trip onboarding. */
@RunWith(RobolectricTestRunner::class)
class RideScreensTest {
    /**
     * Read on each use, since each test gets its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @After
    fun tearDown() {
        // The multi-project switch is a JVM-wide property, so it is cleared or later tests would
        // see several projects.
        System.clearProperty("app.multiProjectEnabled")
    }

    /**
     * The activity gets the default intent, then settles until `until` holds for it.
     */
    private fun <T : Activity> start(type: Class<T>, until: (T) -> Boolean = { true }): T =
        Robolectric.buildActivity(type).setup().get().also { activity -> settle(activity) { until(activity) } }

    /**
     * Unlike `ParkingPhotoTest`, the default predicate is false. A plain `settle` therefore waits
     * for the screen to finish or for all 200 rounds.
     */
    private fun settle(activity: Activity, until: () -> Boolean = { false }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until() || activity.isFinishing) return
            Thread.sleep(25)
        }
    }

    /**
     * A non-empty list title is taken as the sign that projects have loaded.
     */
    private fun loaded(activity: Activity) = activity.findViewById<TextView>(R.id.project_list_title).text.isNotEmpty()

    /**
     * Looks only one level into the child fragment managers of the activity's fragments and takes
     * the last dialog there.
     */
    private fun dialog(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<DialogFragment>().last()

    /**
     * Every child of the list must be a `Button`, or the cast throws.
     */
    private fun buttons(activity: Activity) = activity.findViewById<LinearLayout>(R.id.project_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as Button }
    }

    @Test
    fun confirmingUnpairsTheMotorcycleAndGoesBack() {
        val activity = start(UnpairMotorcycleActivity::class.java)
        val unpair = activity.findViewById<View>(R.id.unpair)
        assertEquals(View.VISIBLE, unpair.visibility)

        // The main-looper clock is moved forward one second before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        unpair.performClick()
        settle(activity)
        // In this dialog the negative button is the one that confirms unpairing.
        dialog(activity).requireView().findViewById<TextView>(R.id.dialogNegative).performClick()
        settle(activity)

        assertTrue(activity.isFinishing)
        // Pairing state is read through a new `MotorcyclePairing`, so the result must have been
        // stored, not only shown.
        assertFalse(MotorcyclePairing(app).isPaired())
    }

    @Test
    fun withNothingPairedTheUnpairButtonIsHidden() {
        // Unpairing before `start` makes the screen open with nothing paired.
        MotorcyclePairing(app).unpair()
        val activity = start(UnpairMotorcycleActivity::class.java)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.unpair).visibility)
    }

    @Test
    fun engineAssistantSettingIsShownAndSaved() {
        val activity = start(EngineAssistantActivity::class.java)
        val switch = activity.findViewById<CompoundButton>(R.id.engine_assistant_switch)
        assertFalse(switch.isChecked)
        switch.performClick()
        settle(activity)

        // A second instance reads the setting anew, so the check shows it was saved.
        val again = start(EngineAssistantActivity::class.java)
        assertTrue(again.findViewById<CompoundButton>(R.id.engine_assistant_switch).isChecked)
    }

    @Test
    fun failedSaveShowsTheErrorAndPutsTheSwitchBack() {
        val activity = start(EngineAssistantActivity::class.java)
        // The settings can no longer be written: their folder is a file now.
        File(app.dataDir, "shared_prefs").apply { deleteRecursively(); writeText("") }
        val switch = activity.findViewById<CompoundButton>(R.id.engine_assistant_switch)
        switch.performClick()
        settle(activity)

        // After the failed save the switch must be back off and the error dialog shown.
        assertFalse(switch.isChecked)
        assertEquals("Something went wrong", dialog(activity).requireView().findViewById<TextView>(R.id.dialogTitle).text)
    }

    @Test
    fun toggleTextButtonTakesItsAttributesAndReportsEveryChange() {
        // The attribute set supplies the text the view reads from its custom attribute.
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.toggleButtonText, "Engine assistant").build()
        val button = ToggleTextButton(Robolectric.buildActivity(Activity::class.java).get(), attributes)
        assertEquals("Engine assistant", button.findViewById<TextView>(R.id.toggle_text).text)
        assertEquals(View.GONE, button.findViewById<View>(R.id.toggle_icon).visibility)

        val changes = mutableListOf<Boolean>()
        button.setSwitchListener { changes += it }
        // Setting the switch in code reports true, and the click then reports false.
        button.setSwitchCheck(true)
        button.findViewById<CompoundButton>(R.id.toggle_switch).performClick()
        assertEquals(listOf(true, false), changes)
    }

    @Test
    fun theOneProjectIsChosenWithContinue() {
        // With one project, its name fills the title and "continue" chooses it.
        val activity = start(ProjectSelectorActivity::class.java, ::loaded)
        assertEquals("Barcelona", activity.findViewById<TextView>(R.id.project_list_title).text)
        activity.findViewById<View>(R.id.project_continue).performClick()

        assertEquals("1", ProjectSelection(app).projectId)
        assertEquals(ProjectServiceSelectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Back must finish the selector even after the next screen was started.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withSeveralProjectsOneIsChosenFromTheList() {
        // The property makes the backend list several projects, shown as buttons.
        System.setProperty("app.multiProjectEnabled", "true")
        val activity = start(ProjectSelectorActivity::class.java, ::loaded)
        val projects = buttons(activity)
        assertEquals(listOf("Barcelona", "Madrid"), projects.map { it.text })
        projects[1].performClick()

        assertEquals("2", ProjectSelection(app).projectId)
        assertEquals(ProjectServiceSelectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aServiceOfTheCurrentProjectIsChosen() {
        // The service list depends on the project chosen beforehand.
        ProjectSelection(app).projectId = "1"
        val activity = start(ProjectServiceSelectorActivity::class.java, ::loaded)
        val services = buttons(activity)
        assertEquals(listOf("Motosharing", "Carsharing"), services.map { it.text })
        services[1].performClick()

        assertEquals("12", ProjectSelection(app).serviceId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tripOnboardingDoneFinishesWithOkOnlyFromARequisite() {
        // Only the requisite variant sets RESULT_OK. The base activity ends with RESULT_CANCELED,
        // the result code of an activity that never sets one.
        for ((type, result) in listOf(TripOnboardingFromRequisiteActivity::class.java to Activity.RESULT_OK,
                TripOnboardingBaseActivity::class.java to Activity.RESULT_CANCELED)) {
            val activity = start(type)
            activity.findViewById<View>(R.id.trip_onboarding_done).performClick()
            assertTrue(activity.isFinishing)
            assertEquals(result, shadowOf(activity).resultCode)
        }
    }
}
