package ay

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Runs [block] now when the fragment is attached, else once it is created. */
fun Fragment.runWhenAttached(block: () -> Unit) {
    if (isAdded) return block()
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_CREATE) {
                source.lifecycle.removeObserver(this)
                block()
            }
        }
    })
}
