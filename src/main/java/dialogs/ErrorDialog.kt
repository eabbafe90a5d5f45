package dialogs

import androidx.fragment.app.Fragment
import extensions.FragmentTags
import seat.code.emobility.R

/** Tells that something went wrong, over [owner] while it is attached. */
fun showErrorDialog(owner: Fragment) {
    if (!owner.isAdded) return
    InfoDialogFragment.newInstance(
        R.drawable.ic_generic_error,
        owner.getString(R.string.generic_error_title),
        owner.getString(R.string.generic_error_text),
        owner.getString(R.string.generic_error_button),
        true
    ) {}.show(owner.childFragmentManager, FragmentTags.tagOf(InfoDialogFragment::class))
}
