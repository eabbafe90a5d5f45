/*
 * Custom horizontal LinearLayout that inflates a label, an optional icon and a switch, fills them
 * from the ToggleTextButton XML attributes, and styles itself in code. Checked changes on the
 * switch go to a single optional callback set through setSwitchListener, and setSwitchCheck
 * changes the switch from code.
 */
package seat.code.emobility.main.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources

import extensions.hide
import extensions.show

import main.R

import widgetbinding.ToggleTextButtonBinding

/**
 * A button with a label and a toggle switch like this:
 *
 * ```
 * -----------------------------
 * | switch label            O |
 * -----------------------------
 * ```
 *
 * The view is configurable via XML, like any other Android view.
 */
class ToggleTextButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = ToggleTextButtonBinding.inflate(LayoutInflater.from(context), this)

    init {
        // Passing 0 for both default style arguments means the constructor's defStyleAttr is not
        // used when reading these attributes.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ToggleTextButton,
            0,
            0
        ).apply {
            try {
                val iconDrawable = getDrawable(R.styleable.ToggleTextButton_toggleButtonIcon)
                // A missing text attribute becomes an empty label.
                getString(R.styleable.ToggleTextButton_toggleButtonText).orEmpty().let {
                    binding.toggleText.text = it
                }
                // The icon view stays hidden unless an icon attribute is given.
                if (iconDrawable != null) {
                    binding.toggleIcon.setImageDrawable(iconDrawable)
                    binding.toggleIcon.show()
                } else {
                    binding.toggleIcon.hide()
                }
            } finally {
                // recycle sits in finally so the TypedArray is released even if reading an
                // attribute throws.
                recycle()
            }
        }

        init()
    }

    private fun init() {
        applyStyle()
        bindSwitchListener()
    }

    @SuppressLint("SetTextI18n")
    private fun bindSwitchListener() {
        binding.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            switchListener?.invoke(isChecked)
        }
    }

    fun setSwitchCheck(isChecked: Boolean) {
        // setChecked notifies the switch's listener when the state actually changes, so this also
        // reaches switchListener.
        binding.toggleSwitch.setChecked(isChecked)
    }

    fun setSwitchListener(switchListener: (Boolean) -> Unit) {
        this.switchListener = switchListener
    }

    // region STYLE

    private fun applyStyle() {
        orientation = HORIZONTAL
        elevation = 8.0f
        gravity = Gravity.CENTER_VERTICAL
        background = AppCompatResources.getDrawable(context, R.drawable.toggle_text_button_background)
    }

    // endregion

    private var switchListener: ((Boolean) -> Unit)? = null
}
