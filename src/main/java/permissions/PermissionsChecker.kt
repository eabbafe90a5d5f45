/*
 * Tracks the resumed ComponentActivity through application-wide lifecycle callbacks and uses it to
 * show the system permission prompt. requestPermission answers at once when the permission is
 * already granted. Otherwise it posts the prompt to the main thread and blocks its caller on a
 * CompletableFuture. Either the prompt's callback or the lack of an activity completes that
 * future. A true answer maps to GRANTED, false to DENIED, and no activity to a failure.
 */
package permissions

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import common.result.Result
import java.util.concurrent.CompletableFuture
import permissiontypes.PermissionResult
import permissiontypes.PermissionType

/**
 * Asks for runtime permissions through the activity on screen. requestPermission blocks until the
 * user answers, so it must not be called on the main thread; it fails when no activity is on screen.
 */
class PermissionsChecker(private val application: Application) {
    /**
     * Set on resume and cleared on pause, so it is non-null only while an activity is in front. It
     * is written in lifecycle callbacks and read inside the posted block, both on the main thread.
     */
    private var current: ComponentActivity? = null

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // An activity that is not a ComponentActivity leaves this null, because the result
                // registry used below needs one.
                current = activity as? ComponentActivity
            }

            override fun onActivityPaused(activity: Activity) {
                // Compared by identity, so a late pause of an older activity does not clear the
                // one that has already resumed.
                if (current === activity) current = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun requestPermission(type: PermissionType): Result<Unit, PermissionResult> {
        if (ContextCompat.checkSelfPermission(application, type.permission) == PackageManager.PERMISSION_GRANTED) {
            return Result.Success(PermissionResult.GRANTED)
        }
        val answer = CompletableFuture<Boolean?>()
        // The activity and its result registry are touched only from the main thread.
        Handler(Looper.getMainLooper()).post {
            val activity = current
            if (activity == null) {
                // null is the no-activity signal that becomes Result.Failure below.
                answer.complete(null)
                return@post
            }
            // lateinit lets the callback refer to the launcher it is being registered with.
            lateinit var launcher: ActivityResultLauncher<String>
            // The key depends on the permission type, for example "permission:CAMERA_ACCESS".
            // Registering through activityResultRegistry with a key does not depend on the
            // activity's lifecycle state.
            launcher = activity.activityResultRegistry.register(
                "permission:${type.name}", ActivityResultContracts.RequestPermission()
            ) { granted ->
                launcher.unregister()
                answer.complete(granted)
            }
            launcher.launch(type.permission)
        }
        // get() waits with no timeout, which is why the caller must be off the main thread: the
        // posted block needs that thread in order to run.
        return when (answer.get()) {
            true -> Result.Success(PermissionResult.GRANTED)
            false -> Result.Success(PermissionResult.DENIED)
            null -> Result.Failure(Unit)
        }
    }
}
