package utils

import android.app.Activity
import android.app.AlertDialog

/**
 * Builds and shows the SDK's dialogs: create() starts one, the setters fill it and
 * show() shows it. Buttons run their action, if any, and close the dialog.
 */
class DialogManager(private val activity: Activity) {
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null

    fun create(): DialogManager? {
        builder = AlertDialog.Builder(activity)
        return this
    }

    fun setTitle(title: String): DialogManager? = apply { builder?.setTitle(title) }

    fun setMessage(message: String): DialogManager? = apply { builder?.setMessage(message) }

    fun setPositiveButton(text: String, action: () -> Unit = {}): DialogManager? =
        apply { builder?.setPositiveButton(text) { _, _ -> action() } }

    fun setNegativeButton(text: String, action: () -> Unit = {}): DialogManager? =
        apply { builder?.setNegativeButton(text) { _, _ -> action() } }

    fun show() {
        dialog = builder?.show()
    }

    fun isShowing() = dialog?.isShowing == true
}
