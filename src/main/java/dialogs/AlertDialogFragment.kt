package dialogs

/** Dialog with a "yes" (positive) and a "no" (negative) button. */
class AlertDialogFragment : MessageDialogFragment() {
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
            setUp(icon, 0, title, description, positiveButtonText, negativeButtonText, isCancelable, onPositiveClick, onNegativeClick)
        }
    }
}
