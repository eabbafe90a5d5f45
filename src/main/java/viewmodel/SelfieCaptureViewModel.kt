/*
 * Drives a selfie capture from camera frames. The face detector classifies each frame as no face,
 * eyes closed or face, and the feedback text is posted only when that class changes. Five
 * consecutive face frames upload the current frame. If that has not happened by frame fifty, the
 * screen is asked to offer a shutter, which uploads the latest frame. Detection counts and
 * eye-open averages are dispatched as an event before the upload, and the server's answer goes to
 * the success, cancel or retry LiveData.
 */
package viewmodel

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import camera.CameraController
import cameraapi.CameraListener
import client.OnboardingClient.OnboardingResponse
import com.lordabex.onboarding.R
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieFeedback
import com.lordabex.onboarding.events.new_.tools.FeedbackRegister
import core.SelfieCameraConfig
import detector.FaceDetector
import events.EventDispatcherProvider
import results.OnboardingError
import java.net.HttpURLConnection

/**
 * The selfie capture: runs the camera, tells the user what the face detector sees, takes the picture once the
 * face has been in the oval with open eyes for a few frames (or on the shutter, offered after a while),
 * uploads it and reports the server's answer.
 */
class SelfieCaptureViewModel(application: Application) : AndroidViewModel(application), CameraListener {
    val feedbackChanges = MutableLiveData<Pair<String, Boolean>>()
    val cameraReady = MutableLiveData<Unit>()
    val shutterRequested = MutableLiveData<Unit>()
    val captureSuccess = MutableLiveData<OnboardingResponse>()
    val startCameraPreview = MutableLiveData<Unit>()
    val videoSent = MutableLiveData<Unit>()
    val cancelRequested = MutableLiveData<Pair<String, String>>()
    val hideCameraPreview = MutableLiveData<Unit>()
    val retryRequested = MutableLiveData<Pair<String, String>>()

    private var camera: CameraController? = null
    private var config: SelfieCameraConfig? = null
    private var started = false
    private var capturing = false
    private var frames = 0
    private var goodFrames = 0
    private var lastFrame: ByteArray? = null
    private var lastFeedback: String? = null
    private val feedbackRegister = FeedbackRegister()
    /**
     * These counts cover the whole session, and reset() clears neither them nor the eye samples,
     * so the event reports every frame seen.
     */
    private val detections = hashMapOf("FACE" to 0, "NO_FACE" to 0, "EYES_CLOSED" to 0)
    private val eyes = ArrayList<Pair<Float, Float>>()

    /** Opens the camera in preview once; later calls only take the new config. */
    fun startCamera(activity: Activity, cameraPreview: FrameLayout, config: SelfieCameraConfig) {
        this.config = config
        if (camera == null) camera = CameraController(activity, cameraPreview, this)
    }

    /** Starts looking for the face (once). */
    fun start() {
        if (started) return
        started = true
        startCameraPreview.value = Unit
    }

    /** Looks for the face again after a failed upload. */
    fun reset() {
        capturing = false
        frames = 0
        goodFrames = 0
        lastFeedback = null
    }

    /** The shutter: uploads the last frame. */
    fun takePicture() {
        // Does nothing before the first frame arrives, since there is no frame to upload yet.
        lastFrame?.let { capture(it) }
    }

    override fun onPictureTaken(data: ByteArray, hardwareOrientation: Int) {
        if (!started || capturing) return
        lastFrame = data
        // The post-increment means only the first frame after start() or reset() hides the camera
        // preview.
        if (frames++ == 0) hideCameraPreview.value = Unit
        val face = FaceDetector.detect(data)
        face?.let { eyes += it.leftEyeOpenProbability to it.rightEyeOpenProbability }
        val (name, text) = when {
            face == null -> "NO_FACE" to R.string.selfie_feedback_no_face
            // The less open eye decides, so probabilities 0.9 and 0.4 give EYES_CLOSED.
            minOf(face.leftEyeOpenProbability, face.rightEyeOpenProbability) < 0.5f -> "EYES_CLOSED" to R.string.selfie_feedback_eyes_closed
            else -> "FACE" to R.string.selfie_feedback_hold_still
        }
        detections[name] = detections[name]!! + 1
        feedbackRegister.recordName(name)
        if (name != lastFeedback) {
            lastFeedback = name
            feedbackChanges.value = getApplication<Application>().getString(text) to (name == "FACE")
        }
        // Only consecutive face frames count. FACE, FACE, EYES_CLOSED and then five FACE frames
        // capture on the eighth frame.
        goodFrames = if (name == "FACE") goodFrames + 1 else 0
        // Otherwise the shutter is requested only on exactly frame 50, once per count that reset()
        // restarts.
        if (goodFrames >= FRAMES_TO_CAPTURE) capture(data)
        else if (frames == FRAMES_TO_SHUTTER) shutterRequested.value = Unit
    }

    private fun capture(frame: ByteArray) {
        // Without a config there is no client to upload with. The capture is then skipped, and
        // frames keep being processed.
        val config = config ?: return
        // Set before the upload so onPictureTaken ignores frames while it runs, and only reset()
        // clears it.
        capturing = true
        EventDispatcherProvider.get()?.dispatch(
            SelfieFeedback(
                detections, feedbackRegister.collectEntries().map { HashMap<String, Any?>(it) },
                eyes.map { it.first.toDouble() }.averageOrNull(), eyes.map { it.second.toDouble() }.averageOrNull(),
                null, null, eyes.map { (it.first + it.second) / 2.0 }.averageOrNull()
            )
        )
        videoSent.value = Unit
        config.client.uploadSelfie(config.step.string, frame) { response -> onUploaded(response) }
    }

    private fun onUploaded(response: OnboardingResponse) {
        val app = getApplication<Application>()
        when {
            // Only a success with HTTP 200 counts, and a success with any other status falls
            // through to the technical retry.
            response is OnboardingResponse.Success && response.result.statusCode == HttpURLConnection.HTTP_OK ->
                captureSuccess.value = response
            response is OnboardingResponse.Failure && response.error is OnboardingError.GeneralError ->
                cancelRequested.value = app.getString(R.string.onboarding_error_title_authentication) to
                    app.getString(R.string.onboarding_error_subtitle_authentication)
            response is OnboardingResponse.Failure && response.error is OnboardingError.ConnectionError ->
                retryRequested.value = app.getString(R.string.onboarding_error_title_connection) to
                    app.getString(R.string.onboarding_error_subtitle_connection)
            else -> retryRequested.value = app.getString(R.string.onboarding_error_title_technical) to
                app.getString(R.string.onboarding_error_subtitle_technical)
        }
    }

    override fun onCameraReady() {
        cameraReady.value = Unit
    }

    override fun onCleared() {
        camera?.release()
    }

    override fun onBitmapReceived(data: Bitmap, hardwareOrientation: Int) = Unit
    override fun onCameraOpened() = Unit
    override fun onCameraError(errorType: CameraListener.CameraErrorType, errorDescription: String) = Unit

    /**
     * Returns null rather than NaN when no face was ever detected.
     */
    private fun List<Double>.averageOrNull() = if (isEmpty()) null else average()

    companion object {
        const val FRAMES_TO_CAPTURE = 5
        const val FRAMES_TO_SHUTTER = 50
    }
}
