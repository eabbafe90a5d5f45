package common

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * Closes the fragment's screen: the activity finishes when the fragment is its only screen,
 * otherwise the fragment is removed from its container.
 */
fun Fragment.closeView() {
    if (!isAdded) return
    if (parentFragment == null && parentFragmentManager.fragments.count { it !is DialogFragment } <= 1) {
        requireActivity().finish()
    } else {
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
