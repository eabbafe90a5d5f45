package uiextensions

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import extensions.FragmentTags

/** Adds [fragment] to the container, tagged with its class. */
fun addFragment(fragmentManager: FragmentManager, @IdRes containerId: Int, fragment: Fragment) {
    fragmentManager.beginTransaction().add(containerId, fragment, FragmentTags.tagOf(fragment::class)).commit()
}

/** Runs [action] instead of the default when back is pressed. */
fun addOnBackPressedAction(activity: ComponentActivity, action: () -> Unit) {
    activity.onBackPressedDispatcher.addCallback(activity) { action() }
}
