/*
 * Builds a one-button info dialog from plain values.
 */
package dialog

import androidx.fragment.app.DialogFragment
import dialogs.InfoDialogFragment

/** Ready-made dialogs. */
object DialogConfig {
    /**
     * Reorders the arguments for InfoDialogFragment.newInstance, where the tint follows
     * cancelable; a tint of 0 leaves the icon untinted.
     */
    fun newBasicDialog(
        icon: Int,
        iconTintColor: Int,
        title: String,
        description: String,
        dismissText: String,
        cancelable: Boolean,
        onDismiss: () -> Unit
    ): DialogFragment = InfoDialogFragment.newInstance(icon, title, description, dismissText, cancelable, iconTintColor, onDismiss)
}
