/*
 * Works through a queue of runtime permission requests and reports the outcome as the activity
 * result. onCreate queues the camera permission and calls requestNextPermission, which skips
 * permissions already granted and asks for the first missing one. onRequestPermissionsResult moves
 * to the next entry on a grant. An empty queue ends with RESULT_OK, and the first denial ends with
 * RESULT_CANCELED.
 */
package com.lordabex.onboarding.activities

import resources.LayoutIds
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.LinkedList

class OnboardingPermissionsManager: Activity() {
    /**
     * This queue runs parallel to permissionIdQueue, pairing each permission with its request code
     * by position, so both must be pushed and popped together.
     */
    private val permissionQueue = LinkedList<String>()
    private val permissionIdQueue = LinkedList<Int>()

    fun requestNextPermission() {
        if (permissionQueue.size > 0) {
            // We need to check first that it does't have the permission
            if (ContextCompat.checkSelfPermission(this, permissionQueue.first) != PackageManager.PERMISSION_GRANTED) {
                // Request the missing permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(permissionQueue.first ),
                        permissionIdQueue.first)
            } else {
                permissionQueue.removeFirst()
                permissionIdQueue.removeFirst()
                requestNextPermission()
            }
        } else {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.permissionsLayout)
        permissionQueue.addLast(Manifest.permission.CAMERA)
        permissionIdQueue.addLast(0)

        requestNextPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result leaves the queue untouched and sets no result.
        if (grantResults.isEmpty()) return
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else {
            permissionQueue.removeFirst()
            permissionIdQueue.removeFirst()
            requestNextPermission()
        }
    }

}
