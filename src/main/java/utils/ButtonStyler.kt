package utils

import android.graphics.Typeface
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

enum class FontStyle { REGULAR, BOLD }

/** The SDK's font: the font type the host's theme sets, regular or bold on each text. */
object ButtonStyler {
    var fontType = 0
        private set

    fun setFontType(type: Int) {
        fontType = type
    }

    fun applyFont(view: TextView, style: FontStyle) {
        view.typeface = if (style == FontStyle.BOLD) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** Every text under the view in the regular font. */
    fun styleAll(view: View) {
        if (view is TextView) applyFont(view, FontStyle.REGULAR)
        if (view is ViewGroup) (0 until view.childCount).forEach { styleAll(view.getChildAt(it)) }
    }

    /** The screen the texts are shown on. */
    fun configure(metrics: DisplayMetrics) = Unit
}
