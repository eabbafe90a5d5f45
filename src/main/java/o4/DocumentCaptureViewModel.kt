/*
 * Runs a document capture from camera frames to a server answer and publishes each step through
 * LiveData that the activity observes. initialize reads the intent, computes the guides and opens
 * the camera controller; onCameraReady starts the search. onPictureTaken sends the frame after
 * three consecutive frames with a document inside the guides, or reports a timeout after 100
 * frames. send either uploads the crop as one side of a given document id or asks the server to
 * recognise it. recognized, failed and restart turn the reply into success, a restart for the back
 * side, an alert or identify feedback. The manual path reuses send, cropping to the guides and
 * declaring the user's type.
 */
package o4

import model.DocumentConfig
import model.DocumentType
import frames.FrameMetadata
import frames.FrameUtils
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size
import android.widget.FrameLayout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import camera.CameraController
import cameraapi.CameraListener
import client.OnboardingClient
import client.OnboardingClient.OnboardingResponse
import com.google.gson.Gson
import com.lordabex.onboarding.activities.document.ReturnCaptureResult
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity
import detector.DocumentDetector
import j4.CaptureConfig
import j4.DocFeedback
import model.DocumentProperties
import model.DocumentSide
import org.json.JSONObject
import p4.IdentifyFeedback
import p4.RecognitionAlert
import results.OnboardingError
import util.RC_ERROR
import java.net.HttpURLConnection

/**
 * The document capture: the camera runs under the guides; a document held inside them for a few frames is sent
 * to the server, which identifies it (any document) or keeps it as one side of a known document (started with
 * "documentSide" by the side selector). Too long without a document, an unidentified or an unaccepted one
 * offer retry or manual capture.
 */
class DocumentCaptureViewModel(application: Application) : AndroidViewModel(application), CameraListener {
    /**
     * Posted once by initialize, with the screen config and the starting document.
     */
    private val loaded = MutableLiveData<Pair<CaptureConfig, DocumentConfig>>()
    /**
     * Posted when the camera is ready; its Boolean is always false here.
     */
    private val started = MutableLiveData<Triple<CaptureConfig, DocumentConfig, Boolean>>()
    private val succeeded = MutableLiveData<CaptureConfig>()
    /**
     * Posted only for a 422 answer whose body carries an alert.
     */
    private val alert = MutableLiveData<Triple<RecognitionAlert, CaptureConfig, DocumentConfig>>()
    /**
     * Steps: 1 at the start of each detection streak, 2 when the frame is sent, 3 when recognition
     * is complete.
     */
    private val progress = MutableLiveData<Int>()
    /**
     * Every failure or timeout outcome, paired with allowedTypes so the screen can offer a type
     * choice.
     */
    private val identify = MutableLiveData<Pair<IdentifyFeedback, ArrayList<DocumentType>>>()
    private val manualStarted = MutableLiveData<CaptureConfig>()
    private val captured = MutableLiveData<Triple<ByteArray, FrameMetadata, CaptureConfig>>()
    private val detected = MutableLiveData<CaptureConfig>()
    /**
     * Its Boolean is restart's manual flag: true keeps automatic detection off after the restart.
     */
    private val restarted = MutableLiveData<Triple<CaptureConfig, DocumentConfig, Boolean>>()
    private val updated = MutableLiveData<Pair<*, *>>()

    fun documentLoaded(): LiveData<Pair<CaptureConfig, DocumentConfig>> = loaded
    fun previewStarted(): LiveData<Triple<CaptureConfig, DocumentConfig, Boolean>> = started
    fun captureSucceeded(): LiveData<CaptureConfig> = succeeded
    fun recognitionAlert(): LiveData<Triple<RecognitionAlert, CaptureConfig, DocumentConfig>> = alert
    fun progressState(): LiveData<Int> = progress
    fun identifyFeedback(): LiveData<Pair<IdentifyFeedback, ArrayList<DocumentType>>> = identify
    fun manualModeStarted(): LiveData<CaptureConfig> = manualStarted
    fun frameCaptured(): LiveData<Triple<ByteArray, FrameMetadata, CaptureConfig>> = captured
    fun documentDetected(): LiveData<CaptureConfig> = detected
    fun recognitionRestarted(): LiveData<Triple<CaptureConfig, DocumentConfig, Boolean>> = restarted
    fun configUpdated(): LiveData<Pair<*, *>> = updated

    /**
     * Replaced on every initialize, so upload results reach the current activity while the rest of
     * the state is kept.
     */
    private var activity: AnyDocumentCaptureActivity? = null
    /**
     * Set by the first initialize; its being non-null makes later calls skip the setup.
     */
    private var camera: CameraController? = null
    private lateinit var client: OnboardingClient
    private lateinit var config: CaptureConfig
    private lateinit var document: DocumentConfig
    private var allowedTypes = ArrayList<DocumentType>()
    /**
     * From the intent only; together with documentId it switches send to uploading a side instead
     * of recognising.
     */
    private var documentSide: DocumentSide? = null
    private var documentId: String? = null
    /**
     * The side described to the server; moves to BACK when recognition reports the document
     * incomplete.
     */
    private var side = DocumentSide.FRONT
    /**
     * The type used by manual capture. It is known from the start in side mode, taken from the
     * document after an alert, or chosen in selectDocumentType.
     */
    private var manualType: DocumentType? = null
    /**
     * Gate for onPictureTaken; true only while automatic detection runs.
     */
    private var searching = false
    /**
     * All frames since the last restart, counted toward the timeout.
     */
    private var frames = 0
    /**
     * Current run of consecutive frames with a document inside the guides.
     */
    private var detectedFrames = 0
    /**
     * Every frame is kept, even while not searching, so the shutter can take the latest one.
     */
    private var lastFrame: ByteArray? = null
    /**
     * The frame taken by the shutter; cleared whenever manual capture starts again.
     */
    private var manualFrame: ByteArray? = null

    /** Reads the screen's extras and opens the camera (once; a new activity is only remembered). */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun initialize(activity: AnyDocumentCaptureActivity, cameraPreview: FrameLayout, intent: Intent) {
        // Assigned before the early return, so a recreated activity replaces the old one.
        this.activity = activity
        if (camera != null) return
        // The client extra is required; the !! throws if it is absent.
        client = intent.getParcelableExtra<OnboardingClient>("client")!!
        // valueOf throws for a name that is not a DocumentSide.
        documentSide = intent.getStringExtra("documentSide")?.let { DocumentSide.valueOf(it) }
        documentId = intent.getStringExtra("documentId")
        // A missing or mistyped extra gives an empty list, which later lets any recognised type
        // through.
        allowedTypes = intent.getSerializableExtra("allowedTypes") as? ArrayList<DocumentType> ?: ArrayList()
        val country = intent.getStringExtra("issuingCountry").orEmpty()
        document = intent.getParcelableExtra("documentConfig")
            ?: DocumentConfig(allowedTypes.firstOrNull() ?: DocumentType.IDCARD, country, country)
        // In side mode the side is fixed and the type is already known, so manual capture needs no
        // type choice.
        documentSide?.let { side = it; manualType = document.documentType() }
        // Gson returns null for a null string, hence the safe calls on clientConfig below.
        val clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        val properties = intent.getParcelableExtra<DocumentProperties>("documentProperties")
        val metrics = activity.resources.displayMetrics
        // Guides are 90% of the screen width, GUIDES_RATIO as tall, and centred. On 1080×2340 the
        // width is 972, the height 622 and the rect (54, 859, 1026, 1481).
        val width = (metrics.widthPixels * 0.9).toInt()
        val height = (width * GUIDES_RATIO).toInt()
        val guides = Rect((metrics.widthPixels - width) / 2, (metrics.heightPixels - height) / 2,
            (metrics.widthPixels + width) / 2, (metrics.heightPixels + height) / 2)
        // white_label wins over the credentials type. Development and trial credentials show the
        // test warning; anything else, including no config, shows it normally.
        val watermark = when {
            clientConfig?.hasFeature("white_label") == true -> DocFeedback.WHITE_LABEL
            clientConfig?.credentialsType == CredentialsType.DEVELOPMENT ||
                clientConfig?.credentialsType == CredentialsType.TRIAL -> DocFeedback.TEST_WARNING
            else -> DocFeedback.VISIBLE
        }
        config = CaptureConfig(Size(metrics.widthPixels, metrics.heightPixels), guides,
            properties?.canSwitchOrientation ?: false, watermark)
        loaded.value = config to document
        // This view model is passed as the controller's listener, so its onCameraReady starts the
        // search.
        camera = CameraController(activity, cameraPreview, this)
    }

    override fun onCameraReady() {
        searching = true
        started.value = Triple(config, document, false)
    }

    override fun onPictureTaken(data: ByteArray, hardwareOrientation: Int) {
        lastFrame = data
        if (!searching) return
        frames++
        val bounds = DocumentDetector.detect(data).bounds?.takeIf { config.guidesRect().contains(it) }
        // Any miss resets the run: hit, hit, miss, hit leaves 1, so three hits in a row are
        // needed.
        detectedFrames = if (bounds != null) detectedFrames + 1 else 0
        // Posted at the start of each new run, so it can repeat after a reset.
        if (detectedFrames == 1) progress.value = 1
        // bounds is non-null here because the run just grew. Searching stops first, so frames
        // arriving during the upload are ignored.
        if (detectedFrames >= FRAMES_TO_CONFIRM) {
            searching = false
            progress.value = 2
            send(data, bounds!!, null)
        } else if (frames >= TIMEOUT_FRAMES) {
            searching = false
            identify.value = IdentifyFeedback.TIMEOUT_WITH_MANUAL to allowedTypes
        }
    }

    /** Sends a frame: as its side of the known document, or to be identified (declaredType: chosen by the user). */
    private fun send(frame: ByteArray, bounds: Rect, declaredType: DocumentType?) {
        // Cropped to the detected bounds, or to the whole guides for a manual upload.
        val picture = FrameUtils.crop(frame, bounds)
        val id = documentId
        // Side upload needs both extras; with only a side, the frame still goes to recognition.
        if (documentSide != null && id != null) {
            client.uploadDocumentSide(id, side.description(), picture) { response ->
                if (response.isOk()) activity?.let { ReturnCaptureResult(it, response, frame)() } else failed(response)
            }
            return
        }
        // A type description is sent only for manual uploads; an automatic capture sends null.
        client.recognizeDocument(document.countryCode(), side.description(), picture, declaredType?.description()) { response ->
            when {
                // isOk has already checked for a Success with status 200, so the cast holds.
                response.isOk() -> recognized(JSONObject((response as OnboardingResponse.Success).result.body), declaredType != null)
                response is OnboardingResponse.Success && response.result.statusCode == 422 -> {
                    val answer = JSONObject(response.result.body)
                    if (answer.has("alert")) {
                        // After an alert, the current document type becomes the manual type, so
                        // manual capture can start without a type choice.
                        manualType = document.documentType()
                        // valueOf throws for an alert name that RecognitionAlert does not have.
                        alert.value = Triple(RecognitionAlert.valueOf(answer.getString("alert")), config, document)
                    } else {
                        identify.value = IdentifyFeedback.UNIDENTIFIED_DOCUMENT_WITH_MANUAL to allowedTypes
                    }
                }
                else -> failed(response)
            }
        }
    }

    private fun recognized(answer: JSONObject, manual: Boolean) {
        // The recognised type comes from the answer's "type" field.
        val type = DocumentType.fromString(answer.getString("type"))
        // An empty allowedTypes accepts any recognised type.
        if (allowedTypes.isNotEmpty() && type !in allowedTypes) {
            identify.value = IdentifyFeedback.UNACCEPTED_DOCUMENT_WITH_MANUAL to allowedTypes
            return
        }
        // Keeps the country and replaces the type with the recognised one.
        document = DocumentConfig(type, document.countryCode(), document.countryCode())
        // "complete" defaults to true when absent. False means the back is still needed: the side
        // moves to BACK and capture restarts, in manual mode if this upload was manual.
        if (!answer.optBoolean("complete", true)) {
            side = DocumentSide.BACK
            detected.value = config
            restart(manual)
        } else {
            progress.value = 3
            succeeded.value = config
        }
    }

    private fun failed(response: OnboardingResponse) {
        // Any response that is not a Failure, such as a Success with a status other than 200 or
        // 422, gives null and falls to SERVER_ERROR.
        val error = (response as? OnboardingResponse.Failure)?.error
        when {
            // In side mode, a general error closes the activity with RC_ERROR instead of offering
            // a retry.
            documentSide != null && error is OnboardingError.GeneralError -> activity?.run { setResult(RC_ERROR); finish() }
            error is OnboardingError.ConnectionError -> identify.value = IdentifyFeedback.CONNECTION_ERROR to allowedTypes
            else -> identify.value = IdentifyFeedback.SERVER_ERROR to allowedTypes
        }
    }

    /**
     * Resets both counters. A manual restart leaves searching off, so automatic detection does not
     * resume.
     */
    private fun restart(manual: Boolean) {
        frames = 0
        detectedFrames = 0
        searching = !manual
        restarted.value = Triple(config, document, manual)
    }

    /**
     * Resumes automatic detection on the current side and document.
     */
    fun retryCapture() = restart(false)

    /**
     * Identical to retryCapture.
     */
    fun retryRecognition() = restart(false)

    /** Stops recognition; the shutter shows once the document type is known. */
    fun startManualCapture() {
        // Stops automatic detection so no upload starts while the user takes the picture.
        searching = false
        manualFrame = null
        // Without a known type nothing is posted; selectDocumentType posts it once the user has
        // chosen.
        if (manualType != null) manualStarted.value = config
    }

    fun selectDocumentType(type: DocumentType) {
        manualType = type
        // The chosen type replaces the document's type; the country is kept.
        document = DocumentConfig(type, document.countryCode(), document.countryCode())
        manualStarted.value = config
    }

    /** The shutter: keeps the last frame for upload or retake. */
    fun captureManually() {
        // Does nothing before the first frame has arrived.
        val frame = lastFrame ?: return
        manualFrame = frame
        // Sized from the camera preview, with rotation and format fixed at 0. camera!! throws if
        // called before initialize.
        val metadata = FrameMetadata.Builder().setWidth(camera!!.previewWidth).setHeight(camera!!.previewHeight)
            .setRotation(0).setFormat(0).build()
        captured.value = Triple(frame, metadata, config)
    }

    fun uploadManualCapture() {
        // Crops to the whole guides and declares manualType; does nothing until the shutter has
        // taken a frame.
        manualFrame?.let { send(it, config.guidesRect(), manualType) }
    }

    /**
     * Only HTTP 200 counts as success; any other status goes to the 422 branch or to failed.
     */
    private fun OnboardingResponse.isOk() =
        this is OnboardingResponse.Success && result.statusCode == HttpURLConnection.HTTP_OK

    /**
     * Runs when the view model is cleared, not on each activity recreation, so the camera outlives
     * rotations.
     */
    override fun onCleared() {
        camera?.release()
    }

    /**
     * These camera callbacks are not used by the capture flow.
     */
    override fun onBitmapReceived(data: Bitmap, hardwareOrientation: Int) = Unit
    override fun onCameraOpened() = Unit
    override fun onCameraError(errorType: CameraListener.CameraErrorType, errorDescription: String) = Unit

    companion object {
        /** The guides' height to width when they have shrunk: an ID-1 card's 54 / 85.6. */
        const val GUIDES_RATIO = 0.64
        /**
         * Consecutive frames with a document inside the guides that are needed before the frame is
         * sent.
         */
        const val FRAMES_TO_CONFIRM = 3
        /**
         * Frames since the last restart after which searching stops with a timeout.
         */
        const val TIMEOUT_FRAMES = 100
    }
}
