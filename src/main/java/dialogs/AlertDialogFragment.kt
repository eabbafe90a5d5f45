/*
 * Builds two-button dialogs on top of MessageDialogFragment. Every factory creates a fresh
 * instance and calls setUp, which stores the texts in the arguments and the click actions in the
 * instance. Builder.create only forwards to the first newInstance, with no-op actions and
 * cancelable true unless given.
 */
package dialogs

import uv.DialogColors
import uv.DialogIcons

/** Dialog with a "yes" (positive) and a "no" (negative) button. */
class AlertDialogFragment : MessageDialogFragment() {
    /** How the buttons are laid out; the one layout stacks them. */
    enum class ChoiceDialogOrientation { VERTICAL, HORIZONTAL }

    object Builder {
        fun create(
            mayBeIcon: Int,
            mayBeTitle: String,
            mayBeDescription: String,
            mayBeYesText: String,
            mayBeNoText: String,
            mayBeOnYes: () -> Unit = {},
            mayBeOnNo: () -> Unit = {},
            isCancelable: Boolean = true
        ) = newInstance(mayBeIcon, mayBeTitle, mayBeDescription, mayBeYesText, mayBeNoText, mayBeOnYes, mayBeOnNo, isCancelable)
    }

    companion object {
        /**
         * Lets callers write AlertDialogFragment.builder.create(...).
         */
        val builder = Builder

        fun newInstance(
            icon: Int,
            title: String,
            description: String,
            positiveButtonText: String,
            negativeButtonText: String,
            onPositiveClick: () -> Unit,
            onNegativeClick: () -> Unit,
            isCancelable: Boolean = true
        ) = AlertDialogFragment().apply {
            // Passes tint 0, which MessageDialogFragment reads as no tint.
            setUp(icon, 0, title, description, positiveButtonText, negativeButtonText, isCancelable, onPositiveClick, onNegativeClick)
        }

        /** A choice that must be answered; the neutral text is shown under the body. */
        fun newInstance(
            image: DialogIcons,
            iconColor: DialogColors,
            title: String,
            body: String,
            verticalPositiveButton: String,
            verticalOrientation: ChoiceDialogOrientation,
            horizontalNegativeButton: String,
            horizontalNeutralButton: String,
            onPositive: () -> Unit,
            onNegative: () -> Unit
        ) = AlertDialogFragment().apply {
            // The neutral text is appended to the body after a blank line; for example, body "Hi"
            // and neutral "Later" give "Hi\n\nLater". Cancelable is false, so back and outside
            // taps do not close the dialog and only a button does.
            setUp(
                image.drawable, iconColor.color, title, "$body\n\n$horizontalNeutralButton", verticalPositiveButton,
                horizontalNegativeButton, false, onPositive, onNegative
            )
        }
    }
}
