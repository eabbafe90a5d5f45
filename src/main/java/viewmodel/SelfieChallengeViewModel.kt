/*
 * Runs a two-phase selfie challenge from camera frames. While no document area exists, frames are
 * checked only for a face, and three consecutive face frames fix the area from the preview size
 * and show it. After that, each frame also runs the document detector. Three consecutive frames
 * with a face and the document's center inside the area take that frame and upload it. Once a
 * capture or the 300-frame timeout sets done, frames are ignored, and events for start,
 * completion, detections and timeout are dispatched along the way.
 */
package viewmodel

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.FrameLayout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import camera.CameraController
import cameraapi.CameraListener
import client.OnboardingClient.OnboardingResponse
import com.lordabex.onboarding.R
import com.lordabex.onboarding.data.PercentageRect
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeCompleted
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeFeedback
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeStarted
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeTimeout
import com.lordabex.onboarding.events.new_.tools.DocumentDetectionsRegister
import com.lordabex.onboarding.events.new_.tools.FeedbackRegister
import core.SelfieCameraConfig
import detector.DocumentDetector
import detector.FaceDetector
import events.EventDispatcherProvider
import geometry.CanvasSize
import results.OnboardingError
import java.net.HttpURLConnection

/**
 * The selfie with a document: first the face in the oval, then the document held inside the frame drawn where
 * it must be; a few frames with both take the picture, which is uploaded. Too long without it ends in the
 * dismiss dialog.
 */
class SelfieChallengeViewModel(application: Application) : AndroidViewModel(application), CameraListener {
    val initialized = MutableLiveData<Unit>()
    val feedback = MutableLiveData<Pair<String, Boolean>>()
    val overlayVisibility = MutableLiveData<Boolean>()
    val previewSize = MutableLiveData<Pair<CanvasSize, PercentageRect>>()
    val captureFinished = MutableLiveData<Unit>()
    val result = MutableLiveData<OnboardingResponse>()
    val cancelDialog = MutableLiveData<Pair<String, String>>()
    val dismissDialog = MutableLiveData<Pair<String, String>>()

    private var camera: CameraController? = null
    private var request: SelfieCameraConfig? = null
    private var frames = 0
    private var faceFrames = 0
    private var documentFrames = 0
    private var documentArea: Rect? = null
    private var done = false
    private var lastFeedback: String? = null
    private val faces = FeedbackRegister()
    private val selfieDetections = hashMapOf("FACE" to 0, "NO_FACE" to 0)
    private val documentDetections = DocumentDetectionsRegister()

    /** Opens the camera in the preview once; later calls only take the new request. */
    fun attach(activity: Activity, cameraPreview: FrameLayout, request: SelfieCameraConfig) {
        this.request = request
        if (camera == null) camera = CameraController(activity, cameraPreview, this)
    }

    override fun onCameraReady() {
        initialized.value = Unit
    }

    override fun onPictureTaken(data: ByteArray, hardwareOrientation: Int) {
        // Frames that arrive before attach() are dropped without counting toward the timeout.
        val camera = camera ?: return
        if (done) return
        // The count spans both phases, so frame 301 ends the challenge. timeout() returns Unit, so
        // this return just stops the frame.
        if (++frames > TIMEOUT_FRAMES) return timeout()
        val face = FaceDetector.detect(data)
        val name = if (face == null) "NO_FACE" else "FACE"
        selfieDetections[name] = selfieDetections[name]!! + 1
        faces.recordName(name)
        val area = documentArea
        if (area == null) {
            showFeedback(name, if (face == null) R.string.selfie_feedback_no_face else R.string.selfie_feedback_hold_still)
            // A frame without a face restarts the count.
            faceFrames = if (face != null) faceFrames + 1 else 0
            if (faceFrames >= FRAMES_TO_CONFIRM) showDocumentArea(camera.previewWidth, camera.previewHeight)
            return
        }
        val detection = DocumentDetector.detect(data)
        documentDetections.recordDetection(detection)
        // Only the center of the detected bounds must lie in the area, not the whole document. No
        // face or no bounds counts as outside.
        val inside = face != null && detection.bounds?.let { area.contains(it.centerX(), it.centerY()) } == true
        // The guide overlay stays shown until the document is in place and hides while it is.
        overlayVisibility.value = !inside
        documentFrames = if (inside) documentFrames + 1 else 0
        if (documentFrames >= FRAMES_TO_CONFIRM) capture(data)
    }

    private fun showFeedback(name: String, text: Int) {
        // Feedback is posted only when the face state changes, and the document phase never calls
        // this.
        if (name == lastFeedback) return
        lastFeedback = name
        feedback.value = getApplication<Application>().getString(text) to (name == "FACE")
    }

    /** The document must be held as an ID-1 card 70% of the width, in the middle of the picture. */
    private fun showDocumentArea(width: Int, height: Int) {
        // The height fraction 0.44 is of the preview width, and y centers the card vertically. For
        // a 1000×2000 preview, y is (1 − 0.22)/2 = 0.39, giving left 150, top 780, right 850 and
        // bottom 1220, centered on row 1000.
        val rect = PercentageRect(0.15f, (1 - 0.44f * width / height) / 2, 0.7f, 0.44f)
        // The bottom adds rect.height times the width, not the height, because that fraction is of
        // the width.
        documentArea = Rect(
            (rect.x * width).toInt(), (rect.y * height).toInt(),
            ((rect.x + rect.width) * width).toInt(), (rect.y * height + rect.height * width).toInt()
        )
        EventDispatcherProvider.get()?.dispatch(SelfieChallengeStarted(CHALLENGE))
        feedback.value = getApplication<Application>().getString(R.string.selfie_challenge_show_document) to true
        previewSize.value = CanvasSize(width, height) to rect
        overlayVisibility.value = true
    }

    private fun capture(frame: ByteArray) {
        val request = request ?: return
        // Set before the upload so later frames are ignored. Nothing clears it, so this view model
        // captures at most once.
        done = true
        EventDispatcherProvider.get()?.dispatch(SelfieChallengeCompleted(CHALLENGE))
        EventDispatcherProvider.get()?.dispatch(
            SelfieChallengeFeedback(selfieDetections, documentDetections.getCounts(), faces.collectEntries().map { HashMap<String, Any?>(it) })
        )
        captureFinished.value = Unit
        // Connection errors are not told apart here. Every failure other than GeneralError, and
        // any success that is not 200, shows the dismiss dialog.
        request.client.uploadSelfie(request.step.string, frame) { response ->
            val app = getApplication<Application>()
            when {
                response is OnboardingResponse.Success && response.result.statusCode == HttpURLConnection.HTTP_OK ->
                    result.value = response
                response is OnboardingResponse.Failure && response.error is OnboardingError.GeneralError ->
                    cancelDialog.value = app.getString(R.string.onboarding_error_title_authentication) to
                        app.getString(R.string.onboarding_error_subtitle_authentication)
                else -> dismissDialog.value = app.getString(R.string.onboarding_error_title_technical) to
                    app.getString(R.string.onboarding_error_subtitle_technical)
            }
        }
    }

    /**
     * Marks the challenge done so no capture can follow, then shows the selfie-specific dismiss
     * message.
     */
    private fun timeout() {
        done = true
        EventDispatcherProvider.get()?.dispatch(SelfieChallengeTimeout())
        val app = getApplication<Application>()
        dismissDialog.value = app.getString(R.string.onboarding_error_title_selfie) to
            app.getString(R.string.onboarding_error_subtitle_selfie)
    }

    override fun onCleared() {
        camera?.release()
    }

    override fun onBitmapReceived(data: Bitmap, hardwareOrientation: Int) = Unit
    override fun onCameraOpened() = Unit
    override fun onCameraError(errorType: CameraListener.CameraErrorType, errorDescription: String) = Unit

    companion object {
        const val CHALLENGE = 1
        const val FRAMES_TO_CONFIRM = 3
        const val TIMEOUT_FRAMES = 300
    }
}
