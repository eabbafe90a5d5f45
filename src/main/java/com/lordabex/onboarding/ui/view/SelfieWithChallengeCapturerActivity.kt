/*
 * Runs a selfie-with-document-challenge capture screen whose logic lives in
 * SelfieChallengeViewModel, while the activity only reacts to its LiveData. onCreate reads the
 * client, the command flag and a JSON ClientConfig from the intent, then registers observers;
 * onResume attaches the view model to the camera preview. The initialized signal builds the
 * capturer, texts and branding. Each previewSize emission maps a percentage rectangle onto screen
 * pixels to draw the document frame. A capture result, or a positive answer in either dialog, sets
 * the activity result and finishes.
 */
package com.lordabex.onboarding.ui.view

import com.lordabex.onboarding.R.drawable as DrawableIds
import com.lordabex.onboarding.R.string as StringIds
import com.lordabex.onboarding.R.style as StyleIds
import com.lordabex.onboarding.R.color as ColorIds
import analytics.Analytics
import analytics.EventScreen
import core.CaptureResultBuilder
import core.SelfieCameraConfig
import events.EventDispatcher
import events.EventDispatcherProvider
import steps.OnboardingStep
import commands.OnboardingCommandResult
import client.OnboardingClient
import databinding.SelfieCapturerBinding
import utils.ButtonStyler
import utils.DialogManager
import utils.FontStyle
import uikit.UiUtils
import geometry.CanvasSize
import camera.DocumentFrameOverlay
import camera.SelfieCapturer
import viewmodel.SelfieChallengeViewModel
import com.google.gson.Gson

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.data.PercentageRect
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.selfiechallenge.screen.SelfieChallengeCapture
import helpers.withAlpha

internal class SelfieWithChallengeCapturerActivity : AppCompatActivity() {

    private lateinit var binding: SelfieCapturerBinding
    /**
     * Stays null until the preview's first global layout in setupCameraPreview, so the feedback
     * and preview-size observers that run before then skip their capturer calls through the safe
     * call.
     */
    private var selfieCapturer: SelfieCapturer? = null
    private var client: OnboardingClient? = null
    private var documentFrameOverlay: DocumentFrameOverlay? = null
    /**
     * Decides the shape of every result this screen returns, both in CaptureResultBuilder and in
     * finishFromDialog.
     */
    private var hasOnboardingCommands = false
    private var clientConfig: ClientConfig? = null
    private var eventDispatcher: EventDispatcher? = null

    /**
     * Built during construction with the activity itself, before onCreate has run.
     */
    private var dialogManager: DialogManager? = DialogManager(this)
    private val viewModel by viewModels<SelfieChallengeViewModel>()

    /**
     * Passed into a fresh SelfieCameraConfig on every onResume.
     */
    private var onboardingStep = OnboardingStep.ADD_SELFIE_WITH_DOC_CHALLENGE
    /**
     * Replaced in onCreate by the resources' metrics, whose pixel sizes drive the feedback box and
     * the frame mapping.
     */
    private var displayMetrics = DisplayMetrics()

    /**
     * Set in onCreate and handed to SelfieCapturer.
     */
    var activityContext: Context? = null
        private set

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SelfieCapturerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Analytics.setCurrentScreen(EventScreen.SELFIE_CHALLENGE_CAPTURE)
        activityContext = this
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The non-null assertion makes onCreate throw when the "client" extra is absent.
        client = intent.getParcelableExtra<OnboardingClient>("client")!!

        hasOnboardingCommands = intent.getBooleanExtra("onboardingCommands", false)

        // clientConfig stays nullable, and applyClientConfigStyling reads it only through safe
        // calls.
        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        eventDispatcher = EventDispatcherProvider.get()

        // The observers are bound to this activity's lifecycle, so their callbacks fire only while
        // it is at least started.
        with(viewModel) {
            initialized.observe(this@SelfieWithChallengeCapturerActivity) {
                setupCameraPreview(); setupTexts(); applyClientConfigStyling()
            }
            feedback.observe(this@SelfieWithChallengeCapturerActivity) { (text, highlighted) ->
                binding.run { negativeFeedbackTextView.text = text }
                selfieCapturer?.setFeedbackHighlighted(highlighted)
            }
            overlayVisibility.observe(this@SelfieWithChallengeCapturerActivity) { visible ->
                documentFrameOverlay?.setOverlayVisible(visible)
            }
            // A new preview size hides the feedback and the capturer overlay before the frame is
            // rebuilt for the new canvas.
            previewSize.observe(this@SelfieWithChallengeCapturerActivity) { (size, rect) ->
                binding.negativeFeedbackTextView.visibility = View.INVISIBLE
                selfieCapturer?.hideOverlay()
                layoutDocumentFrame(size, rect)
            }
            captureFinished.observe(this@SelfieWithChallengeCapturerActivity) { onCaptureFinished() }
            result.observe(this@SelfieWithChallengeCapturerActivity) { onResultReceived(it) }
            cancelDialog.observe(this@SelfieWithChallengeCapturerActivity) { (title, message) ->
                showCancelDialog(title, message)
            }
            dismissDialog.observe(this@SelfieWithChallengeCapturerActivity) { (title, message) ->
                showDismissDialog(title, message)
            }
        }

        displayMetrics = resources.displayMetrics

        ButtonStyler.setFontType(UiUtils.fontFromTheme(this))
    }

    override fun onResume() {
        super.onResume()
        // client is asserted non-null here, relying on onCreate having read it.
        val request = SelfieCameraConfig(this, client!!, onboardingStep)
        viewModel.attach(this, binding.cameraPreview, request)
    }

    private fun setupTexts() {
        applyTextAppearance(this, StyleIds.titleStyle, binding.captureTitle)
        ButtonStyler.applyFont(binding.captureTitle, FontStyle.BOLD)

        // Both sides come from widthPixels, so the feedback box is a square of 30% of the screen
        // width; a 1080-pixel-wide screen gives 324 by 324.
        val width = (displayMetrics.widthPixels * 0.30).toInt()
        val height = (displayMetrics.widthPixels * 0.30).toInt()
        binding.negativeFeedbackTextView.gravity = Gravity.CENTER

        binding.negativeFeedbackTextView.run { setTextSize(16f) }

        binding.negativeFeedbackTextView.setTextColor(Color.WHITE)
        binding.negativeFeedbackTextView.setShadowLayer(0.05f, -2f, 2f, Color.BLACK)
        binding.negativeFeedbackTextView.textAlignment =
            View.TEXT_ALIGNMENT_CENTER
        // These values centre the box: on a 1080 by 2340 screen, x = 540 - 162 = 378 and y = 1170
        // - 162 = 1008.
        val x = displayMetrics.widthPixels / 2 - width / 2
        val y = displayMetrics.heightPixels / 2 - height / 2
        binding.negativeFeedbackTextView.run {
            this.x = x.toFloat()
            this.y = y.toFloat()
            text = getString(StringIds.negativeFeedback)
        }

        // If the view has no layout params, the assertion throws and the catch drops the
        // exception, so the box keeps its position and text but not the computed size.
        try {
            val params = binding.negativeFeedbackTextView.layoutParams!!
            params.width = width
            params.height = height
            binding.negativeFeedbackTextView.layoutParams = params
        } catch (e: Exception) {
        }
        ButtonStyler.applyFont(binding.negativeFeedbackTextView, FontStyle.REGULAR)
    }

    private fun applyTextAppearance(context: Context, resId: Int, textView: TextView) {
        textView.setTextAppearance(resId)
    }

    private fun applyClientConfigStyling() {
        // INVISIBLE hides the logo while keeping its space in the layout.
        if (clientConfig?.hasFeature("white_label") == true) {
            binding.brandLogo.visibility = View.INVISIBLE
        }
        // A null clientConfig also reaches this branch, because null is not equal to PRODUCTION,
        // so the staging badge is shown.
        if (clientConfig?.credentialsType != CredentialsType.PRODUCTION) {
            binding.brandLogo.setImageResource(DrawableIds.stagingBadge)
        }
    }

    private fun setupCameraPreview() {
        binding.cameraPreview.apply {
            // Waiting for the first layout gives the capturer a non-zero preview size, and the
            // listener removes itself so the capturer is built once per attachment.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.cameraPreview.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    selfieCapturer = SelfieCapturer(
                        activityContext,
                        0.85f,
                        binding,
                        Size(binding.cameraPreview.width, binding.cameraPreview.height)
                    )
                    // An alpha of 180 out of 255 leaves the camera partly visible behind the
                    // overlay tint.
                    val cameraOverlayColor = withAlpha(
                        this@SelfieWithChallengeCapturerActivity.resources.getColor(ColorIds.cameraOverlay), 180
                    )
                    selfieCapturer!!.setOverlayColor(cameraOverlayColor)
                    selfieCapturer!!.cameraController.start()
                }
            })
        }
    }

    /**
     * Turns a fractional document rectangle into pixels on the canvas, then re-maps the horizontal
     * edges to the screen width. For example, with a 1080 by 1920 canvas, a 1080 by 2340 screen
     * and fractions x 0.1, y 0.2, w 0.8, the left edge is 108, the right edge is 972 and the
     * canvas top is 384.
     */
    private fun layoutDocumentFrame(canvasSize: CanvasSize, pctgDocRect: PercentageRect) {
        val docRectInCamera = Rect(
            (pctgDocRect.x * canvasSize.width).toInt(),
            (pctgDocRect.y * canvasSize.height).toInt(),
            (pctgDocRect.x * canvasSize.width + pctgDocRect.width * canvasSize.width).toInt(),
            (pctgDocRect.y * canvasSize.height + pctgDocRect.height * canvasSize.width).toInt()
        )

        // Scale rect that compensates the crop done by the aspect ratio camera and screen
        val rectToDraw = Rect(
            (pctgDocRect.x * displayMetrics.widthPixels).toInt(),
            docRectInCamera.top,
            (pctgDocRect.x * displayMetrics.widthPixels + pctgDocRect.width * displayMetrics.widthPixels).toInt(),
            docRectInCamera.bottom
        )

        // if the device has not the same aspect ratio in screen and camera
        val scaleFactor: Float = canvasSize.height.toFloat() / canvasSize.width
        // With the example numbers, scaleFactor is 1920 / 1080 ≈ 1.778, so realBitmapScaleFactor
        // is 1.778 × 1080 / 1920 = 1.0.
        val realBitmapScaleFactor: Float =
            scaleFactor * displayMetrics.widthPixels / canvasSize.height
        // Only when the screen and canvas heights differ are the vertical edges rescaled and
        // shifted; otherwise the canvas top and bottom are used unchanged.
        if (displayMetrics.heightPixels != canvasSize.height) {
            // Half the height left over after fitting the scaled canvas: (2340 - 1080 × 1.778) / 2
            // = 210, which moves the example top to 384 + 210 = 594.
            val compensation: Float =
                (displayMetrics.heightPixels - displayMetrics.widthPixels * scaleFactor) / 2
            rectToDraw.top = (docRectInCamera.top * realBitmapScaleFactor + compensation).toInt()

            rectToDraw.bottom = (docRectInCamera.bottom * realBitmapScaleFactor + compensation).toInt()
        }
        // Each call replaces the previous overlay reference.
        documentFrameOverlay = DocumentFrameOverlay(this, rectToDraw)

    }


    /**
     * Hides the live feedback, clears the frame and stops the capturer before the finished view is
     * raised above the preview.
     */
    private fun onCaptureFinished() {
        binding.negativeFeedbackTextView.visibility = View.INVISIBLE
        documentFrameOverlay?.clear()
        selfieCapturer?.stop()
        binding.captureFinishedView.visibility = View.VISIBLE
        binding.captureFinishedView.bringToFront()
    }

    private fun onResultReceived(result: OnboardingClient.OnboardingResponse) {
        setResult(RESULT_OK, CaptureResultBuilder().build(hasOnboardingCommands, result))
        finish()
    }

    private fun showCancelDialog(title: String, message: String) {
        dialogManager?.create()?.setTitle(title)?.setMessage(message)
            ?.setPositiveButton(getString(android.R.string.cancel)) { finishFromDialog() }?.show()
    }

    private fun showDismissDialog(title: String, message: String) {
        dialogManager?.create()?.setTitle(title)?.setMessage(message)
            ?.setPositiveButton(getString(StringIds.dismissDocCapturer)) { finishFromDialog() }?.show()
    }

    /**
     * With commands, a cancel is reported as RESULT_OK carrying an empty CommandResult; without
     * them, it is reported as RESULT_CANCELED.
     */
    private fun finishFromDialog() {
        if (hasOnboardingCommands) {
            setResult(RESULT_OK, Intent().apply {
                putExtra("onboardingCommandResult", OnboardingCommandResult.CommandResult())
            })
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }


    override fun onStart() {
        super.onStart()
        // The event is sent on every onStart, so it is sent again each time the screen returns
        // from the background.
        eventDispatcher?.dispatch(SelfieChallengeCapture())

    }

    /**
     * Finishes without setting a result, so the caller gets Android's default RESULT_CANCELED. The
     * isFinishing guard stops repeated presses from dispatching extra BackPressed events.
     */
    override fun onBackPressed() {
        if (isFinishing) return
        eventDispatcher?.dispatch(BackPressed(EventScreen.SELFIE_CHALLENGE_CAPTURE.string))
        finish()
    }


}
