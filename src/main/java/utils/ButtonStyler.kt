package utils

import android.graphics.Typeface
import android.widget.TextView

enum class FontStyle { REGULAR, BOLD }

typealias DividerItemDecorator = androidx.recyclerview.widget.DividerItemDecoration

/** The SDK's font: the font type the host's theme sets, regular or bold on each text. */
object ButtonStyler {
    var fontType = 0
        private set

    fun setFontType(type: Int) {
        fontType = type
    }

    fun setFontTheme(type: Int) = setFontType(type)

    fun setDefaultFont(type: Int) = setFontType(type)

    fun applyFont(view: TextView, style: FontStyle) {
        view.typeface = if (style == FontStyle.BOLD) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    fun apply(view: TextView, style: FontStyle) = applyFont(view, style)

    fun applyFontStyle(view: TextView, style: FontStyle) = applyFont(view, style)
}
