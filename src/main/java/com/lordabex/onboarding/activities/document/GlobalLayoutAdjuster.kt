/*
 * Moves the instructions text after the image has been laid out, so that it sits midway between
 * the image and an upper element. That element is the layout's bottom edge when the activity can
 * switch orientation, and the progress bar's bottom edge otherwise.
 */
package com.lordabex.onboarding.activities.document

import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

class GlobalLayoutAdjuster(private val imageView: ImageView,
                           private val activity: DocumentCapturerActivity,
                           private val layout: ConstraintLayout) :
        ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The listener is removed first so the adjustment runs only once.
        imageView.viewTreeObserver.removeGlobalOnLayoutListener(this)
        val baseY = if (activity.getCanSwitchOrientation())
            layout.y + layout.height
        else
            activity.getProgressBar().y + activity.getProgressBar().height
        // Centre the instructions vertically between the upper element and the image
        val instructionsY = baseY + (imageView.y - baseY) / 2
        // For example, baseY 100 and image y 300 give 200, so a text 40 px tall gets y 180.
        activity.getInstructionsText()?.y = instructionsY -
                activity.getInstructionsText()?.height!! / 2
    }

}
