/*
 * Runs the selfie-capture screen: onCreate reads the launch extras and subscribes to the view
 * model's live data, and onResume asks the view model to start the camera. When the camera reports
 * ready, the screen styles its views and then either opens the tutorial or starts capture through
 * the view model. Later view-model events drive the screen from there: feedback toggles the
 * positive and negative views, a shutter request adds a manual capture button, and the retry and
 * cancel dialogs end or restart capture. A successful capture shows success styling and, after a
 * delay, returns an OK result built by CaptureResultBuilder. Every exit path that is not a success
 * goes through finishWithResult, and onboardingCommands and tutorialCompleted decide the result
 * and whether the tutorial runs again.
 */
package com.lordabex.onboarding.ui.view

import com.lordabex.onboarding.R.drawable as DrawableIds
import com.lordabex.onboarding.R.color as ColorIds
import com.lordabex.onboarding.R.string as StringIds
import com.lordabex.onboarding.R.style as StyleIds
import commands.OnboardingCommandResult
import client.OnboardingClient
import steps.OnboardingStep
import databinding.SelfieCapturerBinding
import analytics.Analytics
import core.CaptureResultBuilder
import analytics.EventScreen
import core.SelfieCameraConfig
import events.EventDispatcher
import events.EventDispatcherProvider

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.selfiecapture.action.SelfieManualCaptured
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieVideoSent
import com.lordabex.onboarding.events.new_.selfiecapture.screen.SelfieCapture
import com.lordabex.onboarding.ui.view.tutorial.TutorialActivity

import com.google.gson.Gson

import viewmodel.SelfieCaptureViewModel

import helpers.Appearance
import utils.ButtonStyler
import utils.DialogManager
import utils.FontStyle
import helpers.rootViewOf
import helpers.withAlpha

import guide.GuideView

import camera.SelfieCapturer
import geometry.CanvasSize
import graphics.ColorTheme
import graphics.ThemeDetector

/**
 * Selfie capture screen: shows the camera preview with capture feedback and
 * returns the capture result to the caller.
 */
internal class SelfieCapturerActivity : AppCompatActivity() {
    /**
     * Set to this in onCreate and read by the preview layout listener, which passes it into the
     * SelfieCapturer. Other classes can read it, but only this class can set it.
     */
    var activityContext: Context? = null
        private set
    /**
     * Stays null until the camera preview's first layout pass after the camera is ready. Every
     * call before then uses ?. and does nothing, so early feedback changes only the text views.
     */
    private var selfieCapturer: SelfieCapturer? = null
    private lateinit var binding: SelfieCapturerBinding
    private val viewModel: SelfieCaptureViewModel by viewModels()
    private var client: OnboardingClient? = null
    /**
     * Filled in onCreate from the "typeSelfieProcess" extra and read in onResume, which the
     * activity lifecycle always runs after onCreate.
     */
    private lateinit var typeSelfieProcess: OnboardingStep
    private var clientConfig: ClientConfig? = null
    /**
     * Decides the result shape in both finishWithResult and returnCaptureResult.
     */
    private var onboardingCommands: Boolean = false
    /**
     * Becomes true only when the tutorial returns something other than RESULT_CANCELED. This stops
     * later camera-ready events, such as those after a resume, from opening the tutorial again.
     */
    private var tutorialCompleted: Boolean = false
    private var withTutorial: Boolean = true
    private var eventBus: EventDispatcher? = null
    /**
     * Request code for the tutorial launch; onActivityResult matches against it.
     */
    private val tutorialRequestCode = 100
    /**
     * Shared by the cancel and retry dialogs, each of which calls create() to start a new dialog.
     */
    private var messageDialogBuilder: DialogManager? = DialogManager(this)

    override fun onBackPressed() {
        // Without this guard, a back press during the success delay or after another exit would
        // dispatch BackPressed again and overwrite the result already set. The method does not
        // call super, so finishing is left entirely to finishWithResult.
        if (isFinishing) return
        eventBus?.dispatch(BackPressed(EventScreen.SELFIE_CAPTURE.string))
        finishWithResult()
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SelfieCapturerBinding.inflate(layoutInflater)

        setContentView(binding.root)

        Analytics.setCurrentScreen(EventScreen.SELFIE_CAPTURE)

        activityContext = this

        // Passes only the night-mode bits of uiMode, for example UI_MODE_NIGHT_YES or
        // UI_MODE_NIGHT_NO, and drops the UI type bits.
        ThemeDetector().detect(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)

        // Keeps the display awake for as long as this window is showing, so the screen does not
        // dim during capture.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The !! throws if the "client" extra is missing, so the activity cannot start without it.
        client = intent.getParcelableExtra<OnboardingClient>("client")!!
        onboardingCommands = intent.getBooleanExtra("onboardingCommands", false)
        withTutorial = intent.getBooleanExtra("withTutorial", true)
        // Gson returns null for a null string, so a missing "clientConfig" extra leaves
        // clientConfig null. applyBrandLogo then falls through to its default logo.
        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        // valueOf throws if the extra is missing or is not the exact name of an OnboardingStep
        // constant.
        typeSelfieProcess = OnboardingStep.valueOf(intent.getStringExtra("typeSelfieProcess")!!)
        eventBus = EventDispatcherProvider.get()

        // Each observer is tied to this activity's lifecycle, so callbacks arrive only while the
        // activity is at least started.
        viewModel.let { model ->
            model.feedbackChanges.observe(this) { (feedback, positive) -> onFeedbackChanged(feedback, positive) }

            model.cameraReady.observe(this) { onCameraReady() }

            model.shutterRequested.observe(this) { onShutterRequested() }

            model.captureSuccess.observe(this) { response -> onCaptureSuccess(response) }

            model.startCameraPreview.observe(this) { startCameraPreview() }

            model.videoSent.observe(this) { onVideoSent() }

            // Each cancel or retry event carries a pair that is destructured into the dialog's
            // title and message.
            model.cancelRequested.observe(this) { (title, message) -> showCancelDialog(title, message) }

            model.hideCameraPreview.observe(this) { hideCameraPreview() }

            model.retryRequested.observe(this) { (title, message) -> showRetryDialog(title, message) }
        }

        ButtonStyler.styleAll(rootViewOf(this))
    }

    override fun onResume() {
        super.onResume()

        // Because this runs on every resume, the camera is started again each time the activity
        // returns to the foreground, with a config built from the current client and step.
        val config = SelfieCameraConfig(this, client!!, typeSelfieProcess)

        viewModel.startCamera(this, binding.cameraPreview, config)
    }

    override fun onStart() {
        super.onStart()
        // Sent on every onStart, so returning from the tutorial or from the background logs the
        // screen again.
        eventBus?.dispatch(SelfieCapture(Appearance.fromUiMode(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)))
    }

    private fun onCameraReady() {
        setupBackgrounds()

        setupTitleViews()

        applyBrandLogo()

        // The tutorial runs only when it was requested and has not yet been finished. Otherwise
        // capture starts at once, and onActivityResult starts it after a completed tutorial.
        if (withTutorial && !tutorialCompleted) {
            // Waits 1200 ms on the main thread before launching the tutorial.
            Handler().postDelayed({ startTutorial() }, 1200)
        } else {
            viewModel.start()
        }
    }

    fun startTutorial() {
        startActivityForResult(Intent(this, TutorialActivity::class.java), tutorialRequestCode)
    }

    private fun setupTitleViews() {
        setTextStyle(this, StyleIds.capture_title, binding.captureTitle)

        binding.captureTitle.setTextColor(
            ContextCompat.getColor(this, ColorTheme.titleTextColor())
        )

        ButtonStyler.applyFont(binding.captureTitle, FontStyle.BOLD)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // Both sizes come from the screen width: on a 1080 px wide screen the box is 648 by 324
        // px.
        val dialogWidth = (metrics.widthPixels * 0.6).toInt()
        val dialogHeight = (metrics.widthPixels * 0.3).toInt()

        binding.negativeFeedbackTextView.apply {
            gravity = Gravity.CENTER
            textSize = 22f
            setTextColor(ContextCompat.getColor(this@SelfieCapturerActivity, ColorTheme.feedbackTextColor()))
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            // Centres the box horizontally. On a 1080 px screen, x = 540 - 324 = 216; y is fixed
            // at 67% of the screen height.
            x = ((metrics.widthPixels / 2) - (dialogWidth / 2)).toFloat()
            y = (metrics.heightPixels * 0.67).toFloat()
            text = getString(StringIds.initial_feedback)
        }

        binding.actionButton.apply {
            // Centres the button using whatever width it has at this moment. It stays hidden until
            // positive feedback arrives.
            x = ((metrics.widthPixels / 2) - (binding.actionButton.width / 2)).toFloat()
            y = (metrics.heightPixels * 0.72).toFloat()
            visibility = View.INVISIBLE
            bringToFront()
        }

        // If layoutParams is null, the !! throws, the exception is caught, and the text view keeps
        // its layout size.
        try {
            val params = binding.negativeFeedbackTextView.layoutParams!!
            params.width = dialogWidth
            params.height = dialogHeight
            binding.negativeFeedbackTextView.layoutParams = params
        } catch (e: Exception) {
            // Resizing failures are ignored
        }

        ButtonStyler.applyFont(binding.negativeFeedbackTextView, FontStyle.REGULAR)
    }

    private fun applyBrandLogo() {
        // The white_label feature takes precedence: the logo is hidden even for development or
        // trial credentials.
        if (clientConfig?.hasFeature("white_label") == true) {
            binding.brandLogo.visibility = View.INVISIBLE
        } else if ((
                clientConfig?.credentialsType == CredentialsType.DEVELOPMENT ||
                    clientConfig?.credentialsType == CredentialsType.TRIAL
                )
        ) {
            // Development and trial credentials get the trial logo; any other or missing config
            // uses the theme's logo.
            binding.brandLogo.setImageResource(
                DrawableIds.trial_logo,
            )
        } else {
            binding.brandLogo.setImageResource(
                ColorTheme.logo()
            )
        }
    }

    private fun setupBackgrounds() {
        binding.backgroundTop.background = ContextCompat.getDrawable(
            this,
            ColorTheme.topBackground(),
        )

        binding.backgroundBottom.background = ContextCompat.getDrawable(
            this,
            ColorTheme.bottomBackground(),
        )

        binding.overlayBackground.setBackgroundColor(
            ContextCompat.getColor(this, ColorTheme.backgroundColor())
        )

        binding.dimOverlay.setBackgroundColor(
            ContextCompat.getColor(this, ColorTheme.backgroundColor())
        )

        // Runs only on the first layout pass and then unregisters itself, so exactly one
        // SelfieCapturer is built, sized to the preview's measured width and height.
        binding.cameraPreview.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.cameraPreview.viewTreeObserver.removeGlobalOnLayoutListener(this)

                selfieCapturer = SelfieCapturer(
                    activityContext,
                    0.85f,
                    binding,
                    Size(binding.cameraPreview.width, binding.cameraPreview.height)
                )
                // The overlay colour is the theme background colour with its alpha replaced by
                // 180, so the preview shows through partly.
                val strokeColor = ContextCompat.getColor(activityContext!!, ColorTheme.backgroundColor())
                selfieCapturer!!.setOverlayColor(withAlpha(strokeColor, 180))

                // bringToFront moves each view to the top of its parent's child order, so these
                // three are drawn above views created earlier, once the capturer exists.
                binding.feedbackTextView.bringToFront()
                binding.negativeFeedbackTextView.bringToFront()
                binding.actionButton.bringToFront()
            }
        })

        // Also runs once. It narrows the loading view to 82% of its measured width and shifts it
        // by the freed space divided by two: a 1000 px view becomes 820 px at x = 90.
        binding.loadingView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.loadingView.viewTreeObserver.removeGlobalOnLayoutListener(this)

                val params = binding.loadingView.layoutParams!!
                params.width = (binding.loadingView.width * 0.82f).toInt()
                binding.loadingView.x = ((binding.loadingView.width * (1 - 0.82f) / 2))
                binding.loadingView.layoutParams = params
            }
        })
    }

    /**
     * Positive feedback shows the feedback text and action button and hides the negative text.
     * Negative feedback shows the negative text and hides the button, but leaves
     * feedbackTextView's visibility unchanged.
     */
    private fun onFeedbackChanged(feedback: String, positive: Boolean) {
        if (positive) {
            binding.feedbackTextView.visibility = View.VISIBLE
            binding.actionButton.visibility = View.VISIBLE
            binding.negativeFeedbackTextView.visibility = View.INVISIBLE
            binding.feedbackTextView.text = feedback
        } else {
            binding.negativeFeedbackTextView.visibility = View.VISIBLE
            binding.actionButton.visibility = View.INVISIBLE
            binding.negativeFeedbackTextView.text = feedback
        }

        // The capturer's highlight follows the same positive flag as the text views.
        selfieCapturer?.setFeedbackHighlighted(positive)
    }

    private fun showShutterButton() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // The guide is sized to the full display and acts as the manual shutter; a tap goes to
        // onShutterClick.
        val guideView = GuideView(
            this,
            CanvasSize(metrics.widthPixels, metrics.heightPixels)
        )
        guideView.setOnClickListener {
            onShutterClick(this, guideView, it)
        }

        guideView.visibility = View.VISIBLE
        // The brand logo is hidden whenever the manual shutter is offered.
        binding.brandLogo.visibility = View.INVISIBLE
    }

    private fun setTextStyle(context: Context, resId: Int, textView: TextView) {
        textView.setTextAppearance(resId)
    }

    /**
     * Like the loading view, the frame is cut to 82% and shifted right by half the removed width.
     * A 1000 px frame becomes 820 px at x = 90, and x uses the width from before the new params
     * take effect.
     */
    private fun layoutCaptureFrame() {
        val params = binding.captureFrame.layoutParams!!
        params.width = (binding.captureFrame.width * 0.82f).toInt()
        binding.captureFrame.x = (binding.captureFrame.width * (1 - 0.82f) / 2)
        binding.captureFrame.layoutParams = params
        binding.captureFrame.visibility = View.VISIBLE
    }

    /**
     * Uses the complementary ratio: a 1000 px frame becomes 180 px wide at x = 1000 × 0.82 / 2 =
     * 410, so its centre stays at 500.
     */
    private fun layoutOverlayFrame() {
        val params = binding.overlayFrame.layoutParams!!
        params.width = (binding.overlayFrame.width * 0.18f).toInt()
        binding.overlayFrame.x = (binding.overlayFrame.width * (1 - 0.18f) / 2)
        binding.overlayFrame.layoutParams = params
        binding.overlayFrame.visibility = View.VISIBLE
    }

    /**
     * The dialog's only button finishes through finishWithResult, so cancelling returns the same
     * result as a back press.
     */
    private fun showCancelDialog(title: String, message: String) {
        val builder = messageDialogBuilder?.create()

        builder?.setTitle(title)
            ?.setMessage(message)
            ?.setPositiveButton(getString(android.R.string.cancel)) { finishWithResult() }
            ?.show()
    }

    /**
     * Dismiss ends the screen. Retry resets the view model, restores the initial negative-feedback
     * state, and restarts the capturer without recreating it.
     */
    private fun showRetryDialog(title: String, message: String) {
        val builder = messageDialogBuilder?.create()

        builder?.setTitle(title)
            ?.setMessage(message)
            ?.setPositiveButton(getString(StringIds.onboarding_doc_capturer_dismiss)) { finishWithResult() }
            ?.setNegativeButton(getString(StringIds.onboarding_doc_capturer_retry)) {
                viewModel.reset()
                binding.overlayFrame.visibility = View.INVISIBLE
                binding.loadingView.visibility = View.INVISIBLE
                binding.negativeFeedbackTextView.visibility = View.VISIBLE
                binding.feedbackTextView.visibility = View.INVISIBLE
                binding.actionButton.visibility = View.INVISIBLE
                selfieCapturer?.restart()
            }
            ?.show()
    }

    /**
     * Shows success styling and the capture frame, then waits 1400 ms before returning the result
     * so the user can see the confirmation.
     */
    private fun onCaptureSuccess(response: OnboardingClient.OnboardingResponse) {
        binding.overlayFrame.visibility = View.INVISIBLE
        binding.feedbackTextView.text = getString(StringIds.capture_success_feedback)
        binding.actionButton.background = ContextCompat.getDrawable(this, DrawableIds.success_button_background)
        binding.feedbackTextView.setTextColor(
            ContextCompat.getColor(
                this,
                ColorIds.success_text,
            )
        )
        layoutCaptureFrame()

        Handler().postDelayed({ returnCaptureResult(response) }, 1400)
    }

    /**
     * The result intent is built from the server response and the onboardingCommands flag, and is
     * always returned with RESULT_OK.
     */
    private fun returnCaptureResult(response: OnboardingClient.OnboardingResponse) {
        val returnIntent = CaptureResultBuilder().build(
            onboardingCommands,
            response
        )

        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Raises the loading view above its siblings, shows it, and starts its animation;
     * hideCameraPreview later hides it again.
     */
    private fun startCameraPreview() {
        binding.loadingView.bringToFront()
        binding.loadingView.visibility = View.VISIBLE
        binding.loadingView.start()

        try {
            binding.loadingView.visibility = View.VISIBLE
        } catch (ex: Exception) {
            // Ignore
        }
    }

    /**
     * Logs the upload, switches to the sent styling with the small overlay frame, and hides the
     * negative text so only the sent message remains.
     */
    private fun onVideoSent() {
        eventBus?.dispatch(SelfieVideoSent())
        binding.feedbackTextView.text = getString(StringIds.video_sent_feedback)
        binding.actionButton.background = ContextCompat.getDrawable(this, DrawableIds.sent_button_background)
        binding.feedbackTextView.setTextColor(
            ContextCompat.getColor(this, ColorIds.sent_text)
        )
        layoutOverlayFrame()
        binding.negativeFeedbackTextView.visibility = View.INVISIBLE
    }

    private fun onShutterClick(
        activity: SelfieCapturerActivity,
        shutterButton: GuideView,
        it: View
    ) {
        eventBus?.dispatch(SelfieManualCaptured())
        // Hiding the guide right away stops a second tap from triggering another takePicture. It
        // shows again only on a new shutter request, which builds a new GuideView.
        shutterButton.visibility = View.INVISIBLE
        viewModel.takePicture()
    }

    private fun onShutterRequested() {
        showShutterButton()
    }

    private fun hideCameraPreview() {
        binding.loadingView.visibility = View.INVISIBLE
    }

    /**
     * With onboardingCommands set, even cancelling returns RESULT_OK carrying an
     * "onboardingCommandResult" extra. Otherwise the caller gets RESULT_CANCELED with no data.
     */
    private fun finishWithResult() {
        if (onboardingCommands) {
            val returnIntent = Intent().apply {
                putExtra(
                    "onboardingCommandResult",
                    OnboardingCommandResult.CommandResult()
                )
            }
            setResult(Activity.RESULT_OK, returnIntent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelling the tutorial, including by pressing back in it, closes this screen as well.
        // Any other result marks the tutorial done and starts capture.
        if (requestCode == tutorialRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finishWithResult()
            } else {
                tutorialCompleted = true
                viewModel.start()
            }
        }
    }
}
