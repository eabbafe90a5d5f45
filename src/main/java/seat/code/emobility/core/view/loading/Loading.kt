/*
 * Adds a full-size clickable overlay with a centred spinner on top of a fragment's root view, and
 * removes it again by its tag.
 */
package seat.code.emobility.core.view.loading

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

/** Shows a progress indicator over a fragment's view until hidden. */
class Loading {
    fun show(fragment: Fragment) {
        // Does nothing when the fragment has no view or its root is not a ViewGroup.
        val root = fragment.view as? ViewGroup ?: return
        if (root.findViewWithTag<View>(TAG) != null) return
        root.addView(FrameLayout(root.context).apply {
            tag = TAG
            // Clickable so that touches stop at the overlay and do not reach the views below.
            isClickable = true
            addView(ProgressBar(context), FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER))
        }, ViewGroup.LayoutParams(-1, -1))
    }

    fun hide(fragment: Fragment) {
        val root = fragment.view as? ViewGroup ?: return
        root.findViewWithTag<View>(TAG)?.let(root::removeView)
    }

    private companion object {
        const val TAG = "loading"
    }
}
