/*
 * Shows a message dialog from the dialog_message layout. setUp must run before the fragment is
 * shown, because onViewCreated reads every text, the icon and the tint from the arguments that
 * setUp writes.
 */
package dialogs

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import seat.code.emobility.R

/**
 * Dialog with an icon, a title, a description and one or two buttons; a button runs its action and
 * closes the dialog. The texts live in the arguments, the actions in the instance.
 */
abstract class MessageDialogFragment : DialogFragment(R.layout.dialog_message) {
    /**
     * The defaults are no-ops; when the system re-creates the fragment only its arguments come
     * back, so these fields stay empty.
     */
    private var onPositive: () -> Unit = {}
    private var onNegative: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        view.findViewById<ImageView>(R.id.dialogIcon).apply {
            setImageResource(args.getInt(ICON))
            // A tint of 0 means no tint; any other value is read as a color resource id and
            // resolved through the view's context.
            args.getInt(ICON_TINT).takeIf { it != 0 }?.let { imageTintList = ColorStateList.valueOf(context.getColor(it)) }
        }
        view.findViewById<TextView>(R.id.dialogTitle).text = args.getString(TITLE)
        view.findViewById<TextView>(R.id.dialogDescription).apply {
            text = args.getString(DESCRIPTION)
            // The text is set first so the check sees it; an empty description, as
            // InfoDialogFragment.build passes, hides the view.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The lambdas read onPositive and onNegative when clicked, not when bound.
        bindButton(view.findViewById(R.id.dialogPositive), args.getString(POSITIVE)) { onPositive() }
        bindButton(view.findViewById(R.id.dialogNegative), args.getString(NEGATIVE)) { onNegative() }
    }

    private fun bindButton(button: TextView, text: String?, action: () -> Unit) {
        // A null text hides the button, while an empty string still shows it.
        button.visibility = if (text == null) View.GONE else View.VISIBLE
        button.text = text
        button.setOnClickListener {
            dismiss()
            action()
        }
    }

    internal fun setUp(
        icon: Int, iconTint: Int, title: String, description: String, positive: String, negative: String?,
        cancelable: Boolean, onPositive: () -> Unit, onNegative: () -> Unit = {}
    ) {
        // Replaces any earlier arguments; the negative text may be null, and bundleOf then stores
        // null under its key.
        arguments = bundleOf(
            ICON to icon, ICON_TINT to iconTint, TITLE to title, DESCRIPTION to description,
            POSITIVE to positive, NEGATIVE to negative
        )
        // When false, back and outside taps do not dismiss the dialog.
        isCancelable = cancelable
        this.onPositive = onPositive
        this.onNegative = onNegative
    }

    private companion object {
        const val ICON = "icon"
        const val ICON_TINT = "iconTint"
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val POSITIVE = "positive"
        const val NEGATIVE = "negative"
    }
}
