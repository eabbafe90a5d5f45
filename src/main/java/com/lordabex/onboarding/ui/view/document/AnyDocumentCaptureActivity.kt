/*
 * Runs a document capture screen. A DocumentCaptureViewModel drives the camera and the
 * recognition, and this activity observes its LiveData streams, which are wired in onCreate, and
 * turns each one into view changes. Loading the config builds the guide mask, the document texts,
 * the hint, the progress bar and the watermark. Later events animate the guides, advance the
 * progress bar, or raise alert dialogs. They can also switch to manual capture, which uses a
 * shutter, a frozen frame and upload or retake buttons. Button and dialog choices go back to the
 * view model and to an event dispatcher. Several handlers read lateinit views that only earlier
 * events create, so they depend on the order in which the view model emits. A finished capture
 * ends the screen with RESULT_OK.
 */
package com.lordabex.onboarding.ui.view.document

import com.lordabex.onboarding.R.style as StyleIds
import com.lordabex.onboarding.R.id as ViewIds
import com.lordabex.onboarding.R.layout as LayoutIds
import com.lordabex.onboarding.R.string as StringIds
import com.lordabex.onboarding.R.drawable as DrawableIds
import com.lordabex.onboarding.R.color as ColorIds
import events.EventDispatcher
import events.EventDispatcherProvider
import analytics.Analytics
import analytics.EventScreen
import model.DocumentConfig
import model.DocumentType
import frames.FrameMetadata
import frames.FrameUtils
import databinding.ActivityDocumentCaptureBinding
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualCaptured
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualRetried
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualUploaded
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCaptureAnimationShown
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocManualSelected
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocRecognitionAlertShown
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocRecognitionRetried
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocTypeSelected
import com.lordabex.onboarding.events.new_.doccountryselector.screen.DocRecognitionCapture
import utils.ButtonStyler
import utils.CountryCodeHelper
import utils.DialogManager
import utils.FontStyle
import p4.RecognitionAlert
import p4.RetryState
import p4.IdentifyFeedback
import p4.WindowUtils
import j4.CaptureConfig
import j4.DocFeedback
import geometry.CanvasSize
import q4.MaskView
import guide.GuideView
import o4.DocumentCaptureViewModel
import java.util.ArrayList
import android.content.Intent
import android.graphics.Rect
import client.OnboardingClient.OnboardingResponse
import com.lordabex.onboarding.activities.document.GlobalLayoutAdjuster
import com.lordabex.onboarding.activities.document.NoOpAction
import core.CaptureResultBuilder
import model.DocumentSide
import androidx.core.content.ContextCompat

class AnyDocumentCaptureActivity : AppCompatActivity() {
    /**
     * Stays null until onCreate fetches it from EventDispatcherProvider. Every dispatch goes
     * through ?., so an event raised before that is simply dropped.
     */
    private var eventTracker: EventDispatcher? = null
    // UI Components
    private lateinit var shutterButton: GuideView
    /**
     * This is set only by createProgressBar, which runs when the document config arrives.
     * postProgress, onShutterReady, onDocumentDetected and positionProgressBar all touch it, so
     * they need that event to have come first.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Assigned only when a captured frame is shown. clearCapturedImage and onCaptureRestarted
     * check isInitialized before removing it from the preview.
     */
    private lateinit var capturedImageView: ImageView
    /**
     * Each showCheckAnimation call replaces this with a new view. Callbacks that hide it act on
     * the most recent one.
     */
    private lateinit var checkImageView: ImageView
    /**
     * Stays null until initGuidesOverlay runs from onDocumentConfigLoaded. setGuidesState and
     * animateAspectRatio go through ?., but updateGuidesLayout dereferences it with !!.
     */
    private var guidesOverlay: MaskView? = null
    /**
     * Points at the instructions TextView once showInstructions has run. The one-shot layout
     * listener moves its y, and onShutterReady hides it.
     */
    private var hintView: TextView? = null
    // State Variables
    private var progressValue: Int = 0
    // View Binding & Data
    private lateinit var binding: ActivityDocumentCaptureBinding
    /**
     * Its titleAndSubtitle builds the dialog texts for recognition alerts from the document type,
     * subtype, country and alert.
     */
    private var alertFactory = RetryState()
    // Handlers & Utilities
    val handler = Handler(Looper.getMainLooper())
    /**
     * Starts as DialogManager(this). showTitleAndButtons and showRetryDialog replace it with the
     * result of create(). onRecognitionAlert and onIdentifyFeedback ask it isShowing to decide
     * whether to send an analytics event.
     */
    private var messageDialog: DialogManager? = DialogManager(this)
    // ViewModel
    private val viewModel: DocumentCaptureViewModel by viewModels()

    @SuppressLint("StringFormatInvalid")
    private fun showInstructions(config: CaptureConfig, documentConfig: DocumentConfig) {
        // Passports get a fixed lowercased text. Other documents fill the format string with the
        // lowercased document description, the lowercased type name and the country name, in that
        // order.
        val instructions: String = if (documentConfig.documentType() == DocumentType.PASSPORT) {
            getString(StringIds.doc_capture_instructions_passport).lowercase()
        } else {
            val country = CountryCodeHelper.getCountryName(documentConfig.countryCode(), this)
            val documentName = CountryCodeHelper.documentDescription(this, documentConfig.subtype(), documentConfig.documentType()).lowercase()
            val typeName = CountryCodeHelper.typeName(this, documentConfig.documentType()).lowercase()
            getString(StringIds.doc_capture_instructions,documentName, typeName, country)
        }

        val logo = findViewById<ImageView>(ViewIds.doc_capture_logo)
        // The listener removes itself, so it runs once, after the first layout pass. It centres
        // the hint vertically between a top edge and the top of the logo. The top edge is the bottom
        // of the orientation icons, or of the progress bar. For example, top edge 200 and the logo at 600
        // give centre 400; a 60 px hint goes to y = 370.
        logo.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @SuppressLint("WrongConstant")
            override fun onGlobalLayout() {
                logo.viewTreeObserver.removeGlobalOnLayoutListener(this)
                val yStart = if (config.showsOrientationIcons()) binding.layoutGuidesOrientationIcons.y + binding.layoutGuidesOrientationIcons.height else progressBar.y + progressBar.height
                val center = yStart + ((logo.y - yStart) / 2)
                hintView?.let { it.y = center - (it.height / 2)}

            }
        })
        // The hint takes 90% of the canvas width and is centred horizontally. For example, a
        // canvas 1000 wide gives width 900 and x = 500 - 450 = 50.
        val width = config.canvasSize().width * 0.9
        val instructionsView: TextView? = findViewById(ViewIds.doc_capture_instructions)
        hintView = instructionsView
        instructionsView?.bringToFront()
        instructionsView?.x = (config.canvasSize().width.div(2) - width/2).toFloat()
        instructionsView?.text = instructions
        instructionsView?.maxLines = 3
        instructionsView?.visibility = View.VISIBLE
        try {
            // The height is 10% of the canvas height, so a 2000 px canvas gives a 200 px box that
            // holds up to three lines.
            val params = instructionsView?.layoutParams!!
            params.width = width.toInt()
            params.height = (config.canvasSize().height * 0.10).toInt()
            instructionsView?.layoutParams = params
            setTextStyle(this,StyleIds.DocCaptureInstructions,instructionsView!!)
            ButtonStyler.applyFont(instructionsView, FontStyle.REGULAR)
        } catch (e: Exception) {
        }
    }

    private fun showCheckAnimation(config: CaptureConfig, callback: () -> Unit) {
        // The check mark is a square with a side of half the canvas width, centred on the guides
        // rect. With a canvas 1080 wide the side is 540, so a rect centred at (540, 900) puts the
        // view at (270, 630).
        val width = (config.canvasSize().width * 0.5).toInt()
        checkImageView = ImageView(this)
        checkImageView.setImageDrawable(
            getDrawable(
                DrawableIds.doc_capture_check
            )
        )
        checkImageView.x = config.guidesRect().exactCenterX() - width / 2
        checkImageView.y = config.guidesRect().exactCenterY() - width / 2
        checkImageView.visibility = View.VISIBLE
        val params = ViewGroup.LayoutParams(width, width)
        addContentView(checkImageView, params)
        // The callback fires 2000 ms after the call, one second after the 1000 ms scale-in has
        // finished.
        Handler().postDelayed({
           callback()
        }, 2000)
        // Apply scaling animation
        val scaleAnimation = ScaleAnimation(
            0.0f, 1f,  // X scale (start -> end)
            0.0f, 1f,  // Y scale (start -> end)
            Animation.RELATIVE_TO_SELF, 0.5f, // X pivot
            Animation.RELATIVE_TO_SELF, 0.43f // Y pivot
        ).apply {
            duration = 1000
        }

        // The check grows from zero to full size around a point at half its width and 43% of its
        // height.
        checkImageView.startAnimation(scaleAnimation)
    }

    private fun initGuidesOverlay() {
        // 0.84f is the same ratio that animateAspectRatio starts from in onPreviewReady. The guide
        // colour is white at alpha 180 of 255.
        guidesOverlay = MaskView(this, 0.84f)
            .apply {
                setGuideColor(Color.argb(180, 255, 255, 255))
            }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createShutterButton(config: CaptureConfig) {
        // The shutter is a GuideView sized to the full canvas, and a click anywhere on it triggers
        // a manual capture.
        shutterButton = GuideView(this,CanvasSize(config.canvasSize().width, config.canvasSize().height),config.showsOrientationIcons())
        shutterButton.setOnClickListener { onShutterClicked(it) }
    }
    private fun onShutterClicked(view: View) {
        // The analytics event goes out before the view model is asked to capture.
        eventTracker?.dispatch(DocManualCaptured())
        viewModel.captureManually()
    }
    @SuppressLint("WrongConstant")
    private fun layoutButtons(canvasSize: Size) {
        // The buttons are half the canvas width and 13% of that width tall. They are centred
        // horizontally, with the upload button at 83% and retake at 75% of the canvas height. For
        // 1080x1920: size 540, height 140, x = 270, upload y = 1523.6, retake y = 1370.
        val size = (canvasSize.width * 0.5).toInt()
        val height = (canvasSize.width * 0.13).toInt()
        val button = findViewById<Button>(ViewIds.doc_capture_upload_button)
        val buttonRetake = findViewById<Button>(ViewIds.doc_capture_retake_button)
        button.background = getDrawable(DrawableIds.doc_capture_upload_background)
        buttonRetake.background = getDrawable(ColorIds.doc_capture_retake_background)
        setTextStyle(this, StyleIds.DocCaptureUploadText, button)
        button.x = (canvasSize.width * 0.5 - size / 2).toFloat()
        button.y = (canvasSize.height * 0.83 - height / 2).toFloat()
        buttonRetake.x = (canvasSize.width * 0.5 - size / 2).toFloat()
        buttonRetake.y = (canvasSize.height * 0.75 - height / 2).toFloat()
        setTextStyle(this, StyleIds.DocCaptureRetakeText, buttonRetake)
        button.text = getString(StringIds.doc_capture_upload)
        buttonRetake.text = getString(StringIds.doc_capture_retake)
        // The upload handler receives both buttons so it can hide them before uploading.
        button.setOnClickListener { onManualUploadClicked(button, buttonRetake, it) }
        buttonRetake.setOnClickListener {
            onManualRetryClicked(it)
        }
        val params = button.layoutParams
        params.width = size
        params.height = height
        button.layoutParams = params
        // Both buttons get the same LayoutParams object, so they always share one size.
        buttonRetake.layoutParams = params
        ButtonStyler.applyFont(button, FontStyle.REGULAR)
        ButtonStyler.applyFont(buttonRetake, FontStyle.REGULAR)
        button.visibility = View.VISIBLE
        buttonRetake.visibility = View.VISIBLE
    }
    private fun onManualUploadClicked(button: Button, buttonRetake: Button, view: View) {
        eventTracker?.dispatch(DocManualUploaded())
        // Both buttons are hidden while the upload runs so they can't be pressed twice, and
        // the upload spinner takes their place.
        button.visibility = Button.INVISIBLE
        buttonRetake.visibility = Button.INVISIBLE
        findViewById<ProgressBar>(ViewIds.doc_capture_upload_progress).visibility = View.VISIBLE
        viewModel.uploadManualCapture()
    }
    private fun onManualRetryClicked(view: View) {
        eventTracker?.dispatch(DocManualRetried())
        // The shown frame and the buttons are cleared first, so the new manual capture starts from
        // an empty preview.
        clearCapturedImage()
        viewModel.startManualCapture()
    }
    private fun clearCapturedImage() {
        findViewById<Button>(ViewIds.doc_capture_upload_button).visibility = Button.INVISIBLE
        findViewById<Button>(ViewIds.doc_capture_retake_button).visibility = Button.INVISIBLE

        // capturedImageView is lateinit and set only once a frame has been shown, so a retry
        // before any capture skips the removal.
        if (::capturedImageView.isInitialized) {
            findViewById<FrameLayout?>(ViewIds.camera_preview)?.removeView(capturedImageView)
        }
    }
    @SuppressLint("WrongConstant")
    private fun updateWatermark(config: CaptureConfig) {
        when (config.watermark()) {
            // INVISIBLE keeps the logo in the layout, so showInstructions can still use its y as the
            // hint's lower anchor.
            DocFeedback.WHITE_LABEL -> findViewById<ImageView>(ViewIds.doc_capture_logo).visibility = View.INVISIBLE
            DocFeedback.VISIBLE -> findViewById<ImageView>(ViewIds.doc_capture_logo).visibility = View.VISIBLE
            // TEST_WARNING only swaps the logo image and leaves its visibility as it is. Any other
            // value leaves the logo untouched.
            DocFeedback.TEST_WARNING -> findViewById<ImageView>(ViewIds.doc_capture_logo).setImageResource(DrawableIds.doc_capture_test_watermark)
           else -> {}
        }
    }

    @SuppressLint("WrongConstant")
    private fun createProgressBar(config: CaptureConfig) {
        // A horizontal style with max 100 matches the 0 to 100 scale that postProgress counts on.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.max = 100
        val layerDrawable = progressBar.progressDrawable as LayerDrawable
        try {
            // SRC_IN tints the drawable while keeping its shape. This tints the track layer.
            val backgroundDrawable = layerDrawable.getDrawable(0) // First item: background
            backgroundDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    ColorIds.doc_capture_progress_track
                ), PorterDuff.Mode.SRC_IN
            )

            // Progress layer sits at index 2 when there are three layers, else at index 1
            val progressDrawable = if (layerDrawable.numberOfLayers == 3) {
                layerDrawable.getDrawable(2)
            } else {
                layerDrawable.getDrawable(1)
            }

            progressDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    ColorIds.doc_capture_progress_fill
                ), PorterDuff.Mode.SRC_IN
            )
        } catch (e: Exception) {
        }
        // The bar is as wide as the guides rect, 1% of the canvas width thick, and sits 3% of the
        // canvas height below the rect. For example, rect bottom 1200 and canvas height 2000 give
        // y = 1260.
        val width = config.guidesRect().width()
        val height = (config.canvasSize().width * 0.01).toInt()
        progressBar.x = (config.canvasSize().width.div(2) - width / 2).toFloat()
        progressBar.y = (config.guidesRect().bottom + (config.canvasSize().height) * 0.03).toFloat()
        progressBar.visibility = View.VISIBLE
        val params = ViewGroup.LayoutParams(width, height)
        addContentView(progressBar, params)
        progressBar.bringToFront()
        // The bar is added hidden. positionProgressBar moves it and makes it visible once the
        // guides animation ends.
        progressBar.visibility = View.INVISIBLE
    }

    private fun setTextStyle(context: Context, resId: Int, textView: TextView) {
        textView.setTextAppearance(resId)
    }
    @SuppressLint("SetTextI18n")
    private fun showDocumentInfo(documentConfig: DocumentConfig) {
        findViewById<TextView>(ViewIds.doc_capture_type_title).apply {
            text = CountryCodeHelper.typeName(this@AnyDocumentCaptureActivity, documentConfig.documentType())
        }

        findViewById<TextView>(ViewIds.doc_capture_description).apply {
            text = CountryCodeHelper.documentDescription(
                this@AnyDocumentCaptureActivity,
                documentConfig.subtype(),
                documentConfig.documentType()
            )
        }

        // The country line is the flag, then three spaces, then the localised country name.
        findViewById<TextView>(ViewIds.doc_capture_country).text = CountryCodeHelper.countryFlag(documentConfig.countryCode()) +  "   " + CountryCodeHelper.getCountryName(documentConfig.countryCode(), this@AnyDocumentCaptureActivity)
        findViewById<TextView>(ViewIds.doc_capture_country).bringToFront()

    }

    private fun applyTextStyles() {
        setTextStyle(this, StyleIds.DocCaptureTypeTitle, findViewById<TextView>(ViewIds.doc_capture_type_title))
        setTextStyle(this, StyleIds.DocCaptureInfoText, findViewById<TextView>(ViewIds.doc_capture_description))
        setTextStyle(this,StyleIds.DocCaptureInfoText, findViewById<TextView>(ViewIds.doc_capture_country))
        // Fonts are applied after the text appearances, so the ButtonStyler font is the one left
        // on each view.
        ButtonStyler.applyFont(findViewById<TextView>(ViewIds.doc_capture_type_title), FontStyle.BOLD)
        ButtonStyler.applyFont(findViewById<TextView>(ViewIds.doc_capture_description), FontStyle.REGULAR)
        ButtonStyler.applyFont(findViewById<TextView>(ViewIds.doc_capture_country), FontStyle.REGULAR)
    }

    private fun showTitleAndButtons(
        titleSubtitle: Pair<String, String>,
        includeManualOption: Boolean,
        config: CaptureConfig
    ) {
        // The manager is replaced by the dialog that create() returns, so later isShowing checks
        // look at this dialog.
        messageDialog = messageDialog?.create()
        messageDialog?.setTitle(titleSubtitle.first)
        messageDialog?.setMessage(titleSubtitle.second)

        // The manual button, when included, switches to manual capture. The positive button always
        // asks the view model to retry.
        if (includeManualOption) {
            messageDialog
                ?.setNegativeButton(
                    getString(StringIds.doc_capture_manual)
                ) {
                    viewModel.startManualCapture()
                }
        }
        messageDialog
            ?.setPositiveButton(
                getString(StringIds.doc_capture_retry)
            ) {
                viewModel.retryCapture()
            }
        messageDialog?.show()

    }
    private fun showCapturedImage(bytesToSave: ByteArray, frameMetadata: FrameMetadata) {
        // FrameUtils turns the raw frame bytes into a bitmap, using the metadata to read them.
        val bitmap = FrameUtils.toBitmap(bytesToSave, frameMetadata)
        capturedImageView = ImageView(this).apply {
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
        }
        val activity = this
        val params = FrameLayout.LayoutParams(binding.cameraPreview.width,binding.cameraPreview.height,Gravity.CENTER)
        // The thread only posts back to the UI thread, so the view is added to the preview on the
        // main thread.
        val fadeInTask = Thread(Runnable {
            runOnUiThread {
                animateCapturedImage(activity,params)
            }
        })
        fadeInTask.start()
    }
    private fun animateCapturedImage(
        activity: AnyDocumentCaptureActivity,
        params: FrameLayout.LayoutParams
    ) {
        // The frozen frame fills the preview's current size, centred, and is brought above the
        // camera surface.
        binding.cameraPreview.addView(capturedImageView, params)
        binding.cameraPreview.bringChildToFront(capturedImageView)
        // The frame shrinks to 93% around its centre over 150 ms, which marks that the picture was
        // taken.
        val scaleAnimation =
            ScaleAnimation(
                1.0f, 0.93f,  // X scale (start -> end)
                1.0f, 0.93f,  // Y scale (start -> end)
                Animation.RELATIVE_TO_SELF, 0.5f, // X pivot
                Animation.RELATIVE_TO_SELF, 0.5f // Y pivot
            ).apply {
                duration = 150
            }

        capturedImageView.startAnimation(scaleAnimation)
    }

    private fun showErrorDialog(title: String, subtitle: String) {
        // Retry gets NoOpAction as its handler. Cancel ends the activity with RESULT_CANCELED.
        messageDialog?.create()
            ?.setTitle(title)
            ?.setMessage(subtitle)
            ?.setPositiveButton(getString(StringIds.doc_capture_retry), NoOpAction)
            ?.setNegativeButton(getString(android.R.string.cancel)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            ?.show()
    }

    private fun showRetryDialog(
        title: String,
        subtitle: String,
        allowedDocumentTypes: ArrayList<DocumentType>,
        manual: Boolean
    ) {
        // As in showTitleAndButtons, the manager is replaced by the created dialog before it is
        // filled in.
        messageDialog = messageDialog?.create()
        messageDialog?.setTitle(title)
        messageDialog?.setMessage(subtitle)
        messageDialog
            ?.setPositiveButton(getString(StringIds.doc_capture_retry)) {
                eventTracker?.dispatch(DocRecognitionRetried())
                viewModel.retryRecognition()
            }
        // With manual set, the negative button starts manual capture, logs DocManualSelected, and
        // then asks the user for the document type.
        if (manual) {
            messageDialog
                ?.setNegativeButton(getString(StringIds.doc_capture_manual)) {
                    viewModel.startManualCapture()
                    eventTracker?.dispatch(DocManualSelected())
                    showTypeDialog(allowedDocumentTypes)
                }
        }
        messageDialog?.show()
    }

    private fun showIdentifyError(
        identifyFeedback: IdentifyFeedback,
        allowedDocumentTypes: ArrayList<DocumentType>
    ) {
        // Timeout, unidentified and unaccepted feedback open the retry dialog. Their _WITH_MANUAL
        // variants also offer manual capture. Connection and server errors open the error dialog,
        // whose cancel closes the screen. Any other value shows nothing.
        when (identifyFeedback) {
            IdentifyFeedback.TIMEOUT -> {
                val title = getString(StringIds.doc_capture_timeout_title)
                val subtitle = getString(StringIds.doc_capture_timeout_subtitle)
                showRetryDialog(title, subtitle, allowedDocumentTypes, false)
            }
            IdentifyFeedback.TIMEOUT_WITH_MANUAL -> {
                val title = getString(StringIds.doc_capture_timeout_title)
                val subtitle = getString(StringIds.doc_capture_timeout_subtitle)
                showRetryDialog(title, subtitle, allowedDocumentTypes, true)
            }

            IdentifyFeedback.CONNECTION_ERROR -> {
                val title = getString(StringIds.doc_capture_connection_title)
                val subtitle = getString(StringIds.doc_capture_connection_subtitle)
                showErrorDialog(title, subtitle)
            }
            IdentifyFeedback.SERVER_ERROR -> {
                val title = getString(StringIds.doc_capture_server_title)
                val subtitle = getString(StringIds.doc_capture_server_subtitle)
                showErrorDialog(title, subtitle)
            }

            IdentifyFeedback.UNIDENTIFIED_DOCUMENT -> {
                val title = getString(StringIds.doc_capture_unidentified_title)
                // The subtitle lists the accepted types through joinTypeNames. For example,
                // passport and ID card become "passport, id card".
                val subtitle = getString(StringIds.doc_capture_accepted_documents, joinTypeNames(allowedDocumentTypes))
                showRetryDialog(title, subtitle, allowedDocumentTypes, false)
            }
            IdentifyFeedback.UNIDENTIFIED_DOCUMENT_WITH_MANUAL -> {
                val title = getString(StringIds.doc_capture_unidentified_title)
                val subtitle = getString(StringIds.doc_capture_accepted_documents, joinTypeNames(allowedDocumentTypes))
                showRetryDialog(title, subtitle, allowedDocumentTypes, true)
            }
            IdentifyFeedback.UNACCEPTED_DOCUMENT -> {
                val title = getString(StringIds.doc_capture_unaccepted_title)
                val subtitle = getString(StringIds.doc_capture_accepted_documents, joinTypeNames(allowedDocumentTypes))
                showRetryDialog(title, subtitle, allowedDocumentTypes, false)
            }
            IdentifyFeedback.UNACCEPTED_DOCUMENT_WITH_MANUAL -> {
                val title = getString(StringIds.doc_capture_unaccepted_title)
                val subtitle = getString(StringIds.doc_capture_accepted_documents, joinTypeNames(allowedDocumentTypes))
                showRetryDialog(title, subtitle, allowedDocumentTypes, true)
            }

            else -> {}
        }
    }


    /**
     * This picker lets the user choose a type after switching to manual capture. Its rows come
     * from getTypeNames, in the same order as allowedDocumentTypes.
     */
    private fun showTypeDialog(allowedDocumentTypes: ArrayList<DocumentType>) {
        val dialog = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this)
            .inflate(
                LayoutIds.doc_type_dialog,
                null
            )
        val listView = dialogView.findViewById<ListView>(ViewIds.doc_type_list)
        val adapter = ArrayAdapter(
            this,
            LayoutIds.doc_type_row,
            getTypeNames(allowedDocumentTypes)
        )
        listView.adapter = adapter
        dialog.setView(dialogView)
        // The dialog cannot be cancelled, so the only way out is to pick a row.
        dialog.setCancelable(false)
        val alert = dialog.create()
        alert.show()
        val activity = this
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                    onTypeSelected(alert, activity, allowedDocumentTypes, parent, view, position, id)

            }
    }

    private fun onTypeSelected(
        alert: AlertDialog,
        activity: AnyDocumentCaptureActivity,
        allowedDocumentTypes: ArrayList<DocumentType>,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        alert.dismiss()
        // The adapter was built from this list in the same order, so the row position indexes
        // straight into it.
        viewModel.selectDocumentType(allowedDocumentTypes[position])
        eventTracker?.dispatch(DocTypeSelected(allowedDocumentTypes[position].description()))
    }

    private fun updateGuidesLayout() {
        // Size of the guides rect
        val width = guidesOverlay!!.guidesView.guidesRect.width()
        val height = guidesOverlay!!.guidesView.guidesRect.height()

        // Place the guides animation over the guides rect
        binding.guidesAnimation.x = guidesOverlay!!.guidesView.guidesRect.left.toFloat()
        binding.guidesAnimation.y = guidesOverlay!!.guidesView.guidesRect.top.toFloat()

        // Set the width and height of the guides animation
        val params = binding.guidesAnimation.layoutParams!!
        params.width = width
        params.height = height

        binding.guidesAnimation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {
                // The animation is hidden when its first repeat begins, so one cycle shows over
                // the guides.
                binding.guidesAnimation.visibility = View.INVISIBLE
            }
        })
        binding.guidesAnimation.playAnimation()
        // The width and height were written into the params object, and setting it again applies
        // the new size.
        binding.guidesAnimation.layoutParams = params
        binding.guidesAnimation.visibility = View.VISIBLE
    }

    private fun setGuidesState(detected: Boolean) {
        if (detected) {
            guidesOverlay?.showDetected()
        } else {
            guidesOverlay?.showUndetected()
        }
    }

    private fun postProgress(stateProgressBar: Int) {
        handler.post(object : Runnable {
            override fun run() {
                // Each call starts its own loop, ticking every 20 ms. State 1 counts up by 1 to 33
                // and state 2 by 1 to 66. State 3 counts up by 2 and stops adding once the value
                // reaches 100 or more: from 66 that takes 17 ticks, about 340 ms.
                if (stateProgressBar == 1 && progressValue < 33) {
                    progressValue += 1
                    progressBar.progress = progressValue
                }
                if (stateProgressBar == 2 && progressValue < 66) {
                    progressValue += 1
                    progressBar.progress = progressValue
                }
                if (stateProgressBar == 3 && progressValue < 100) {
                    progressValue += 2
                    progressBar.progress = progressValue
                }
                // progressValue is shared. Once any loop pushes it past 99, every pending loop
                // stops rescheduling. Until then, a loop whose cap has been reached keeps polling
                // without changing the value.
                if (progressValue <= 99) {
                    handler.postDelayed(this, 20)
                }
            }
        })
    }

    private fun processCapturedFrame(bytesToSave: ByteArray, frameMetadata: FrameMetadata, config: CaptureConfig) {
        // The frame is frozen, the guides go to undetected and the shutter is hidden. The upload
        // and retake buttons appear 100 ms later.
        showCapturedImage(bytesToSave, frameMetadata)
        setGuidesState(false)
        shutterButton.visibility = View.INVISIBLE
        val handler = Handler()
        handler.postDelayed({
            layoutButtons(
                config.canvasSize()
            )
        }, 100)
    }
    /**
     * The localised names keep the order of the types, which the picker and joinTypeNames rely on.
     */
    private fun getTypeNames(allowedDocumentTypes: ArrayList<DocumentType>) =
        allowedDocumentTypes.map { CountryCodeHelper.typeName(this, it) } as ArrayList<String>

   private fun joinTypeNames(allowedDocumentTypes: ArrayList<DocumentType>): String {
        // Names are lowercased, with ", " between them and nothing after the last one. An empty
        // list gives "".
        var s = ""
        getTypeNames(allowedDocumentTypes).forEachIndexed { index, documentType ->
            s += documentType.lowercase() +
                    if (index != allowedDocumentTypes.lastIndex) ", " else ""
        }
        return s
    }
    private fun onDocumentConfigLoaded(n:Pair<CaptureConfig, DocumentConfig>) {
        captureConfig = n.first
        // Only when the "documentSide" extra is present is a GlobalLayoutAdjuster attached to the
        // logo's tree observer, with the orientation icons passed in.
        if (intent.hasExtra("documentSide")) findViewById<ImageView>(ViewIds.doc_capture_logo).let {
            it.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutAdjuster(it, this, binding.layoutGuidesOrientationIcons))
        }
        // showInstructions runs before createProgressBar. That works because its layout listener
        // reads progressBar only later, during a layout pass.
        initGuidesOverlay()
        showDocumentInfo(n.second)
        applyTextStyles()
        showInstructions(n.first, n.second)
        createProgressBar(n.first)
        updateWatermark(n.first)
    }

    private fun onPreviewReady(t: Triple<CaptureConfig, DocumentConfig, Boolean>) {
        showDocumentInfo(t.second)
        // When the Boolean is false, the progress bar and the hint are built. The same Boolean is
        // passed on as the manual flag of the aspect animation.
        if(!t.third){
            createProgressBar(t.first)
            showInstructions(t.first, t.second)
        }
        animateAspectRatio(0.84f, 0.64f,t.first,t.third)
    }
    /**
     * configUpdated is observed, but its value is discarded.
     */
    private fun ignoreResult(n:Pair<*, *>) {}
    private fun onCaptureComplete(activity: AnyDocumentCaptureActivity, config: CaptureConfig) {
        // The guides show detected and the progress runs to 100. After the check animation, the
        // screen closes.
        activity.setGuidesState(true)
        activity.postProgress(3)
        activity.showCheckAnimation(
            config
        ) {
            // The result is RESULT_OK, with the intent that started the activity sent back as the
            // data.
            activity.setResult(Activity.RESULT_OK, activity.intent)
            activity.finish()
        }
    }
    private fun onRecognitionAlert(t: Triple<RecognitionAlert, CaptureConfig, DocumentConfig>) {
        // The event fires only if no dialog is already on screen when a new alert arrives.
        if (messageDialog?.isShowing() != true){
            eventTracker?.dispatch(DocRecognitionAlertShown(t.first.toString()))
        }
        // Recognition alerts always pass true here, so the dialog always offers the manual option
        // next to retry.
        showTitleAndButtons(
            alertFactory
                .titleAndSubtitle(this,
                t.third.documentType(),
                t.third.subtype(),
                t.third.countryCode(),
                t.first),
            true,
            t.second
        )
    }

    private fun onProgressChanged(integer: Int) {
        // Any progress update also marks the guides as detected.
        setGuidesState(true)
        postProgress(integer)
    }
    private fun onIdentifyFeedback(n:Pair<IdentifyFeedback, ArrayList<DocumentType>>) {
        // As with recognition alerts, the event fires only when no dialog is already showing.
        if (messageDialog?.isShowing() != true){
            eventTracker?.dispatch(DocRecognitionAlertShown(n.first.toString()))
        }
        // The feedback and the allowed types are passed on to pick the dialog.
        showIdentifyError(
            n.first,
            n.second
        )
    }
    private fun onShutterReady(t :CaptureConfig) {
        // A new shutter is made, and the progress bar, the hint and the logo are hidden for manual
        // capture.
        createShutterButton(t)
        progressBar.visibility = View.INVISIBLE
        hintView?.visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.doc_capture_logo).visibility = View.INVISIBLE
    }
    private fun onDocumentDetected(config: CaptureConfig) {
        setGuidesState(true)
        // Two seconds later, the check is hidden and the progress is reset to 0 for the next
        // detection round.
        showCheckAnimation(config) {
            checkImageView.visibility = View.INVISIBLE
            progressBar.progress = 0
            progressValue = 0
        }
    }
    private fun onCaptureRestarted(t: Triple<CaptureConfig, DocumentConfig, Boolean>) {
        eventTracker?.dispatch(DocCaptureAnimationShown())
        setGuidesState(false)
        showDocumentInfo(t.second)
        // When the Boolean is false, the hint is shown again. When it is true, every manual-mode
        // widget is hidden, a new shutter is made and any frozen frame is removed.
        if (!t.third) {
            showInstructions(t.first, t.second)
        } else {
            findViewById<TextView>(ViewIds.doc_capture_instructions).visibility = View.INVISIBLE
            findViewById<ProgressBar>(ViewIds.doc_capture_upload_progress).visibility = View.INVISIBLE
            findViewById<Button>(ViewIds.doc_capture_upload_button).visibility = View.INVISIBLE
            findViewById<Button>(ViewIds.doc_capture_retake_button).visibility = View.INVISIBLE
            createShutterButton(t.first)
            if (::capturedImageView.isInitialized) {
                findViewById<FrameLayout?>(ViewIds.camera_preview)?.removeView(capturedImageView)
            }
        }
        // The guides animation is replayed in both cases.
        updateGuidesLayout()
    }
    private fun animateAspectRatio(initialAspectRatio:Float, finalAspectRatio: Float, config: CaptureConfig, manual: Boolean) {
        val handler = Handler(Looper.getMainLooper())

        // Shrink the guides aspect ratio step by step until the final value is passed
        val animationRunnable = object : Runnable {
            // Each runnable keeps its own ratio. Going from 0.84 to 0.64 in steps of 0.01 takes
            // about 20 ticks of 40 ms, roughly 0.8 s.
            var aspectRatio = initialAspectRatio

            override fun run() {
                aspectRatio -= 0.01f
                guidesOverlay?.setAspectRatio(aspectRatio)

                // The runnable reschedules while the ratio is at or above the final value, so the
                // last step goes just below it.
                if (aspectRatio  >= finalAspectRatio) {
                    handler.postDelayed(this, 40)
                } else if (!manual) {
                    // Only outside manual mode is the progress bar placed and shown once the
                    // guides stop shrinking.
                    positionProgressBar(config)
                }
            }
        }

        handler.post(animationRunnable)

    }
    private fun positionProgressBar(config: CaptureConfig) {
        val width = config.guidesRect().width()
        // The bar now sits 5% of the canvas height below the guides rect, compared with 3% in
        // createProgressBar. For example, rect bottom 1200 and canvas height 2000 give y = 1300.
        progressBar.x = (config.canvasSize().width.div(2) - width / 2).toFloat()
        progressBar.y = (config.guidesRect().bottom + (config.canvasSize().height) * 0.05).toFloat()
        progressBar.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        eventTracker?.dispatch(BackPressed(EventScreen.DOC_RECOGNITION_CAPTURE.string))
        // The screen closes without setResult, so the caller gets the default RESULT_CANCELED.
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize View Binding
        binding = ActivityDocumentCaptureBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        Analytics.setCurrentScreen(EventScreen.DOC_RECOGNITION_CAPTURE)
        // Keep the screen on during camera capture
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ButtonStyler.configure(WindowUtils.screenMetrics(this))
        // This must follow the binding inflation, because the camera preview from the binding is
        // passed in.
        viewModel.initialize(this, binding.cameraPreview, intent)
        eventTracker = EventDispatcherProvider.get()
        val activity = this

        // Each stream goes to one handler. The handlers run on the main thread, in the order in
        // which the view model emits.
        viewModel.documentLoaded().observe(this) { it -> onDocumentConfigLoaded(it) }

        viewModel.previewStarted().observe(this) { it -> onPreviewReady(it) }

        // The activity is passed explicitly, and the handler calls its methods through that
        // reference.
        viewModel.captureSucceeded().observe(this) { it -> onCaptureComplete(activity,it) }

        viewModel.recognitionAlert().observe(this) { it -> onRecognitionAlert(it)}

        viewModel.progressState().observe(this) { it -> onProgressChanged(it) }

        viewModel.identifyFeedback().observe(this) { it -> onIdentifyFeedback(it) }

        viewModel.manualModeStarted().observe(this) { it -> onShutterReady(it) }

        viewModel.frameCaptured().observe(this) { it -> processCapturedFrame(it.first, it.second, it.third) }

        viewModel.documentDetected().observe(this) { it -> onDocumentDetected(it) }

        viewModel.recognitionRestarted().observe(this) { it -> onCaptureRestarted(it) }

        viewModel.configUpdated().observe(this) { it -> ignoreResult(it) }
    }

    // As DocumentCapturerActivity (started with "documentSide"), it captures one side of a known document.
    private var captureConfig: CaptureConfig? = null
    /**
     * Returns false until the document config has loaded and set captureConfig.
     */
    fun getCanSwitchOrientation(): Boolean = captureConfig?.showsOrientationIcons() ?: false
    fun getProgressBar(): ProgressBar = progressBar
    fun getInstructionsText(): TextView? = hintView
    /**
     * Falls back to FRONT when the extra is absent. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    fun getDocumentSide(): DocumentSide = DocumentSide.valueOf(intent.getStringExtra("documentSide") ?: "FRONT")
    /**
     * The !! throws if this is called before the document config has loaded.
     */
    fun getCaptureRegionRect(): Rect = captureConfig!!.guidesRect()
    /**
     * The response is handed to CaptureResultBuilder with false as its first argument.
     */
    fun resultIntentFor(response: OnboardingResponse): Intent = CaptureResultBuilder().build(false, response)

    override fun onStart() {
        super.onStart()
        // Sent on every start, so the event repeats each time the screen comes back into view.
        eventTracker?.dispatch(DocRecognitionCapture())
    }
}
