/*
 * Holds the views of the document capture screen: the frame that hosts the camera preview, the
 * Lottie guides animation and the container of orientation icons, all looked up once from the
 * inflated root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.lordabex.onboarding.R

/** View binding of layout/activity_document_capture.xml, written as the generated ones are. */
class ActivityDocumentCaptureBinding private constructor(private val rootView: View) : ViewBinding {
    val cameraPreview: FrameLayout = rootView.findViewById(R.id.camera_preview)
    val guidesAnimation: LottieAnimationView = rootView.findViewById(R.id.guides_animation)
    val layoutGuidesOrientationIcons: ConstraintLayout = rootView.findViewById(R.id.layout_guides_orientation_icons)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * With the defaults the layout is inflated detached and without a parent; passing a parent
         * lets the root take layout params from it, and attachToParent true also adds it to that
         * parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            ActivityDocumentCaptureBinding(inflater.inflate(R.layout.activity_document_capture, parent, attachToParent))
    }
}
