package utils

import android.app.Activity
import android.app.AlertDialog

/**
 * Builds and shows the SDK's dialogs: create() (or newDialog()) starts one, the setters fill it and
 * show() shows it. Buttons run their action, if any, and close the dialog.
 */
class DialogManager(private val activity: Activity) {
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null

    fun create(): DialogManager? {
        builder = AlertDialog.Builder(activity)
        return this
    }

    fun newDialog() = create()

    fun setTitle(title: String): DialogManager? = apply { builder?.setTitle(title) }

    fun title(title: String) = setTitle(title)

    fun setMessage(message: String): DialogManager? = apply { builder?.setMessage(message) }

    fun setSubtitle(message: String) = setMessage(message)

    fun message(message: String) = setMessage(message)

    fun setPositiveButton(text: String, action: () -> Unit = {}): DialogManager? =
        apply { builder?.setPositiveButton(text) { _, _ -> action() } }

    fun setPositiveAction(text: String, action: () -> Unit = {}) = setPositiveButton(text, action)

    fun setButton(text: String, action: () -> Unit = {}) = setPositiveButton(text, action)

    fun setPrimaryButton(text: String, action: () -> Unit = {}) = setPositiveButton(text, action)

    fun positive(text: String, action: () -> Unit = {}) = setPositiveButton(text, action)

    fun positiveButton(text: String, action: () -> Unit = {}) = setPositiveButton(text, action)

    fun setNegativeButton(text: String, action: () -> Unit = {}): DialogManager? =
        apply { builder?.setNegativeButton(text) { _, _ -> action() } }

    fun setNegativeAction(text: String, action: () -> Unit = {}) = setNegativeButton(text, action)

    fun setSecondaryButton(text: String, action: () -> Unit = {}) = setNegativeButton(text, action)

    fun negative(text: String, action: () -> Unit = {}) = setNegativeButton(text, action)

    fun negativeButton(text: String, action: () -> Unit = {}) = setNegativeButton(text, action)

    fun show() {
        dialog = builder?.show()
    }

    fun isShowing() = dialog?.isShowing == true
}
