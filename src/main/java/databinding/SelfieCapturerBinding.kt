/*
 * Binds the selfie capture screen and gives fourteen views: a frame hosting the camera preview, a
 * title and two feedback text views, an action button, the brand logo, background, overlay and dim
 * views, a VideoView named loadingView, and the capture, overlay and finished frames. All are
 * looked up once when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.viewbinding.ViewBinding
import com.lordabex.onboarding.R

/** View binding of layout/selfie_capturer.xml, written as the generated ones are. */
class SelfieCapturerBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Uses the same id name as the document capture binding, and both take it from the same R
     * class, so both refer to the same id.
     */
    val cameraPreview: FrameLayout = rootView.findViewById(R.id.camera_preview)
    val captureTitle: TextView = rootView.findViewById(R.id.capture_title)
    val negativeFeedbackTextView: TextView = rootView.findViewById(R.id.negative_feedback_text_view)
    val feedbackTextView: TextView = rootView.findViewById(R.id.feedback_text_view)
    val actionButton: Button = rootView.findViewById(R.id.action_button)
    val brandLogo: ImageView = rootView.findViewById(R.id.brand_logo)
    val backgroundTop: View = rootView.findViewById(R.id.background_top)
    val backgroundBottom: View = rootView.findViewById(R.id.background_bottom)
    val overlayBackground: View = rootView.findViewById(R.id.overlay_background)
    val dimOverlay: View = rootView.findViewById(R.id.dim_overlay)
    val loadingView: VideoView = rootView.findViewById(R.id.loading_view)
    val captureFrame: View = rootView.findViewById(R.id.capture_frame)
    val overlayFrame: View = rootView.findViewById(R.id.overlay_frame)
    val captureFinishedView: View = rootView.findViewById(R.id.capture_finished_view)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The defaults give a detached root without a parent, as
         * ActivityDocumentCaptureBinding.inflate does.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            SelfieCapturerBinding(inflater.inflate(R.layout.selfie_capturer, parent, attachToParent))
    }
}
