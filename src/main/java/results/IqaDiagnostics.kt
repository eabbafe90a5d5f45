package results

import com.lordabex.onboarding.R

/** The title and subtitle strings that tell the user about an image quality diagnostic. */
object IqaDiagnostics {
    fun diagnosticPairFor(diagnostic: String): Pair<Int, Int> =
        R.string.onboarding_error_title_technical to R.string.onboarding_error_subtitle_technical
}
