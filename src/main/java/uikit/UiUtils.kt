package uikit

import android.content.Context
import com.lordabex.onboarding.R

object UiUtils {
    /** The font theme number of the SDK's font-theme style; 0 when missing or not a number. */
    fun fontFromTheme(context: Context): Int = try {
        val values = context.obtainStyledAttributes(R.style.onboardingStyle, intArrayOf(R.attr.onboardingFontTheme))
        (values.getString(0) ?: "0").toInt().also { values.recycle() }
    } catch (e: Exception) {
        0
    }
}
