package common

import androidx.fragment.app.Fragment
import dialogs.AlertDialogFragment
import extensions.FragmentTags
import seat.code.emobility.R

/** Closing a fragment's screen and the dialogs that lead to it. */
object Lifecycles {
    /** Runs [block], which closes the screen, while the fragment is still attached. */
    fun finishWith(fragment: Fragment, block: () -> Unit) {
        if (fragment.isAdded) block()
    }

    /** Asks whether to try again after a failed load. */
    fun showRetryDialog(fragment: Fragment, onRetryClick: () -> Unit = {}, onCloseClick: () -> Unit) {
        if (!fragment.isAdded) return
        AlertDialogFragment.newInstance(
            R.drawable.ic_retry_error,
            title = fragment.getString(R.string.retry_dialog_title),
            description = fragment.getString(R.string.retry_dialog_description),
            positiveButtonText = fragment.getString(R.string.retry_dialog_retry),
            negativeButtonText = fragment.getString(R.string.retry_dialog_close),
            onPositiveClick = onRetryClick,
            onNegativeClick = onCloseClick,
            isCancelable = false
        ).show(fragment.childFragmentManager, FragmentTags.tagOf(AlertDialogFragment::class))
    }
}
