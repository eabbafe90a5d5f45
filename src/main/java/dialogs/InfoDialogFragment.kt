/*
 * Builds one-button dialogs: each factory ends in the first newInstance, which calls setUp with a
 * null negative text, so MessageDialogFragment hides the second button.
 */
package dialogs

import uv.DialogIcons

/** Dialog with one button. */
class InfoDialogFragment : MessageDialogFragment() {
    object Builder {
        fun create(
            mayBeIcon: Int,
            mayBeTitle: String,
            mayBeDescription: String,
            mayBeConfirmText: String,
            isCancelable: Boolean,
            mayBeOnConfirm: () -> Unit
        ) = newInstance(mayBeIcon, mayBeTitle, mayBeDescription, mayBeConfirmText, isCancelable, onClick = mayBeOnConfirm)
    }

    companion object {
        val builder = Builder

        fun newInstance(
            icon: Int,
            title: String,
            subtitle: String,
            buttonText: String,
            isCancelable: Boolean,
            iconTint: Int = 0,
            onClick: () -> Unit
        ) = InfoDialogFragment().apply { setUp(icon, iconTint, title, subtitle, buttonText, null, isCancelable, onClick) }

        /**
         * Takes the drawable from the DialogIcons value and keeps the default tint of 0, so the
         * icon is not tinted.
         */
        fun newInstance(
            image: DialogIcons,
            title: String,
            body: String,
            button: String,
            cancelable: Boolean = true,
            onDismiss: () -> Unit
        ) = newInstance(image.drawable, title, body, button, cancelable, onClick = onDismiss)

        /**
         * Passes an empty description, which MessageDialogFragment hides.
         */
        fun build(icon: Int, title: String, buttonText: String, cancelable: Boolean, onButtonClick: () -> Unit = {}) =
            newInstance(icon, title, "", buttonText, cancelable, onClick = onButtonClick)
    }
}
