/*
 * Small selfie-screen helpers: the appearance name from night-mode bits, the activity's content
 * view, and a colour given a new alpha.
 */
package helpers

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import androidx.core.graphics.ColorUtils

/** The appearance name the selfie screen event carries. */
object Appearance {
    /**
     * Any value other than UI_MODE_NIGHT_YES, undefined included, counts as light.
     */
    fun fromUiMode(nightModeBits: Int) = if (nightModeBits == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
}

fun rootViewOf(activity: Activity): View = activity.findViewById(android.R.id.content)

fun withAlpha(color: Int, alpha: Int) = ColorUtils.setAlphaComponent(color, alpha)
