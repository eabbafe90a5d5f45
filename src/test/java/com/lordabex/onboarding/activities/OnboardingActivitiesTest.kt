/*
 * Checks the test screen's text and OnboardingPermissionsManager. When launched, the manager asks
 * only for the camera and finishes on the answer: RESULT_OK with its own intent on grant,
 * RESULT_CANCELED on denial. When the camera is already granted, it finishes with RESULT_OK
 * without asking.
 */
package com.lordabex.onboarding.activities

import android.Manifest
import android.app.Activity
import android.widget.TextView
import com.lordabex.onboarding.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivitiesTest {
    @Test
    fun testActivityShowsItsLayout() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertEquals("Onboarding SDK test screen", activity.findViewById<TextView>(R.id.test_text).text.toString())
    }

    /**
     * Launches the manager without camera permission, checks that exactly that one request was
     * made, and answers it. The answer is 0 for granted or -1 for denied, the values of
     * PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private fun answerCamera(granted: Boolean): OnboardingPermissionsManager {
        val activity = Robolectric.buildActivity(OnboardingPermissionsManager::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun grantedCameraFinishesWithOkAndTheIntent() {
        val activity = answerCamera(granted = true)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // assertSame requires the very intent object the manager was started with as the result
        // data.
        assertSame(activity.intent, shadowOf(activity).resultIntent)
    }

    @Test
    fun deniedCameraCancels() {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(answerCamera(granted = false)).resultCode)
    }

    @Test
    fun alreadyGrantedCameraFinishesWithoutAsking() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(OnboardingPermissionsManager::class.java).setup().get()
        // A null last request shows that the manager asked for nothing.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
