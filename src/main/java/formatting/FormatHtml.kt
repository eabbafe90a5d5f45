/*
 * Turns an HTML string into styled text that is coloured throughout with one colour resource.
 */
package formatting

import android.content.res.Resources
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorRes
import androidx.core.text.HtmlCompat

/** The HTML text, styled, in the given colour. */
fun String.formatHtml(res: Resources, @ColorRes descriptionColor: Int): CharSequence =
    SpannableString(HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)).apply {
        // The span runs from 0 to length, so it covers every character; being inclusive, text
        // inserted at either end takes the colour too.
        setSpan(ForegroundColorSpan(res.getColor(descriptionColor, null)), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    }
