package graphics

import android.content.res.Configuration
import com.lordabex.onboarding.R

/** The selfie screens' colours and art for the light or the dark theme. */
object ColorTheme {
    var dark = false

    fun titleTextColor() = if (dark) R.color.selfie_title_text_dark else R.color.selfie_title_text_light
    fun feedbackTextColor() = if (dark) R.color.selfie_feedback_text_dark else R.color.selfie_feedback_text_light
    fun backgroundColor() = if (dark) R.color.selfie_background_dark else R.color.selfie_background_light
    fun logo() = if (dark) R.drawable.selfie_logo_dark else R.drawable.selfie_logo_light
    fun topBackground() = if (dark) R.drawable.selfie_top_background_dark else R.drawable.selfie_top_background_light
    fun bottomBackground() = if (dark) R.drawable.selfie_bottom_background_dark else R.drawable.selfie_bottom_background_light
}

/** Picks the dark or light ColorTheme from the night-mode bits of the configuration. */
class ThemeDetector {
    fun detect(nightModeBits: Int) {
        ColorTheme.dark = nightModeBits == Configuration.UI_MODE_NIGHT_YES
    }
}
