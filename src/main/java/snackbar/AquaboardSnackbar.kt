/*
 * Builds a long-duration Snackbar anchored to the given view without showing it.
 */
package snackbar

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** The app's message bar. */
object AquaboardSnackbar {
    fun make(anchorView: View, message: String): Snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG)
}
