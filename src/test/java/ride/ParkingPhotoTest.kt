/*
 * Tests the parking-photo flow of `FinishBookingActivity`. Each test opens the screen through its
 * deep link and waits for the first dialog. It then clicks dialog buttons and answers the camera
 * and permission requests through Robolectric shadows. It checks whether the screen finished, what
 * `RideRoutes` recorded for booking B1 and which tracker events were sent. `settle` drives the
 * main looper with short real sleeps so background work can post back, and `setUp` resets the
 * backend and the `FileProvider` cache before every test.
 */
package ride

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import backend.Backend
import backend.RideRoutes
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.finishbooking.view.FinishBookingActivity
import tracking.Tracker

/** The parking photo when a booking ends, through FinishBookingActivity's link and the app's container. */
@RunWith(RobolectricTestRunner::class)
class ParkingPhotoTest {
    /**
     * Read on each use, since Robolectric gives every test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EmobilityApplication

    @Before
    fun setUp() {
        // `reset` follows `start`, so every test runs against a backend reset just before it.
        Backend.start()
        Backend.reset()
        // FileProvider keeps each app's folders for good; every test here has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun start(): FragmentActivity {
        // Booking B1 is the id the assertions look up in `RideRoutes`.
        val link = Uri.parse("emobility://app/finish-booking?bookingId=B1&vehicleType=MOTORCYCLE")
        val activity = Robolectric.buildActivity(FinishBookingActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        // Returns only once the first dialog has been added, or after the settle limit.
        settle(activity, dialogShown(activity))
        return activity
    }

    /** Runs the main thread until [until] holds (or the screen finishes), as long as the background needs. */
    private fun settle(activity: Activity, until: () -> Boolean = { true }) {
        // Two hundred rounds of 25 ms give up after about five seconds without failing, so the
        // asserts that follow report the outcome. A finishing screen also ends the wait.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until() || activity.isFinishing) return
            Thread.sleep(25)
        }
    }

    /**
     * Recurses into child fragment managers, since a dialog may be shown from inside a fragment.
     * Parents come before their children.
     */
    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    /**
     * The last dialog found is the newest one, the one on top.
     */
    private fun dialog(activity: FragmentActivity) = dialogs(activity.supportFragmentManager).last()

    private fun title(activity: FragmentActivity) =
        dialog(activity).requireView().findViewById<TextView>(R.id.dialogTitle).text.toString()

    private fun click(activity: FragmentActivity, button: Int, until: () -> Boolean = { true }) {
        // Throws if no dialog is showing or the button id isn't in it.
        dialog(activity).requireView().findViewById<TextView>(button).performClick()
        settle(activity, until)
    }

    /**
     * `peek` leaves the start in place, so `answerCamera` can still take it. The predicate is
     * re-evaluated on each settle round.
     */
    private fun cameraStarted(activity: Activity) = { shadowOf(activity).peekNextStartedActivityForResult() != null }

    private fun dialogShown(activity: FragmentActivity) = { dialogs(activity.supportFragmentManager).isNotEmpty() }

    /** Answers the camera app started for a result: a picture written to its output, or cancelled. */
    private fun answerCamera(activity: Activity, ok: Boolean) {
        // Consumes the camera start and checks it really is an image capture.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // Written through the descriptor, which stays open: Robolectric can't close one on Java 17 without opening java.io.
        if (ok) Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
            java.io.FileOutputStream(activity.contentResolver.openFileDescriptor(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, "w")!!.fileDescriptor))
        // The result carries empty data; the picture exists only at the output Uri.
        shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }

    @Test
    fun photoIsTakenScaledSentAndTheScreenCloses() {
        // The permission is granted up front, so the positive button goes straight to the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start()
        assertEquals("Take a photo of the parked vehicle", title(activity))

        click(activity, R.id.dialogPositive, cameraStarted(activity))
        answerCamera(activity, ok = true)
        // `{ false }` waits until the screen finishes or about five seconds pass, which gives the
        // upload time.
        settle(activity) { false }

        assertTrue(activity.isFinishing)
        assertNotNull(RideRoutes.parkingImageSize("B1"))
        // Exactly these two events, in this order, must be the only ones tracked.
        assertEquals(listOf("Click", "PhotoSent"), app.di.direct.instance<Tracker>().events.map { it.name })
    }

    @Test
    fun cancelledCameraAndFailedUploadAskForThePhotoAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start()
        click(activity, R.id.dialogPositive, cameraStarted(activity))
        answerCamera(activity, ok = false)
        // A cancelled camera has to bring the photo dialog back.
        settle(activity, dialogShown(activity))
        assertEquals("Take a photo of the parked vehicle", title(activity))

        // The booking already has its photo, so the backend refuses this one and the camera opens again.
        OkHttpClient().newCall(Request.Builder().url("${Backend.baseUrl}api/bookings/B1/parking-image")
            .post("jpeg".toRequestBody("image/jpeg".toMediaType())).build()).execute().close()
        // This upload is refused because of the earlier post, so the screen must stay open.
        click(activity, R.id.dialogPositive, cameraStarted(activity))
        answerCamera(activity, ok = true)
        // The flow reopens the camera after the failed upload instead of finishing.
        settle(activity, cameraStarted(activity))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedCameraShowsItsDialogThenThePhotoDialog() {
        // No permission is granted, so the positive button leads to a permission request.
        val activity = start()
        click(activity, R.id.dialogPositive) { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request is also recorded as a start for a result. It is answered with -1,
        // denied, under the platform's extra keys.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1)))
        settle(activity, dialogShown(activity))
        assertEquals("Camera access needed", title(activity))

        // With the default predicate, `settle` returns after the first idle.
        click(activity, R.id.dialogPositive)
        assertEquals("Take a photo of the parked vehicle", title(activity))
    }

    @Test
    fun endingWithoutPhotoClosesWithoutSending() {
        val activity = start()
        // Waits until the screen finishes. The null size shows no photo was sent.
        click(activity, R.id.dialogNegative) { false }
        assertTrue(activity.isFinishing)
        assertNull(RideRoutes.parkingImageSize("B1"))
    }
}
