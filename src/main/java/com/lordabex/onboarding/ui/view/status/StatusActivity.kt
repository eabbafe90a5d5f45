/*
 * Shows the list of onboarding stages, loads the client configuration through OnboardingViewModel,
 * and lets the user start each stage until it can return the outcome to its caller with setResult.
 * onCreate reads the OnboardingConfig from the intent, sets up the event dispatcher, crash
 * publisher, styling and stage list, and subscribes to three LiveData streams from the view model.
 * Each onResume clears clientJson and asks the view model to refresh, so onClientConfigLoaded
 * pushes fresh status into the stages after every return to the screen. Taps go from
 * onStageClicked to selectStage, which starts the stage directly, first walks the camera
 * permission queue, or first opens the country picker. Replies come back through onActivityResult
 * and onRequestPermissionsResult, which share config, clientJson, selectedIndex, pendingStage and
 * the permission queues with the rest of the class.
 */
package com.lordabex.onboarding.ui.view.status

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.common.action.PermissionDenied
import com.lordabex.onboarding.events.new_.common.action.PermissionGranted
import com.lordabex.onboarding.events.new_.stepselector.action.DocSelected
import com.lordabex.onboarding.events.new_.stepselector.action.ExitPopupCanceled
import com.lordabex.onboarding.events.new_.stepselector.action.OnboardingCanceled
import com.lordabex.onboarding.events.new_.stepselector.action.OtdSelected
import com.lordabex.onboarding.events.new_.stepselector.action.SelfieSelected
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingConfigFailed
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingFailed
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingPaused
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingRestarted
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingStagesCompleted
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingSucceeded
import com.lordabex.onboarding.events.new_.stepselector.screen.StepSelector
import com.lordabex.onboarding.ui.view.countrydialog.CountryConfigDialog
import com.lordabex.onboarding.uncaugthexception.IUncaughtExceptionPublisher
import com.lordabex.onboarding.uncaugthexception.UncaughtException
import com.lordabex.onboarding.uncaugthexception.UncaughtExceptionPublisher
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import org.json.JSONObject
import java.util.Date
import java.util.LinkedList
import results.IqaDiagnostics
import results.OnboardingError
import results.OnboardingResult
import configuration.OnboardingConfig
import analytics.Analytics
import analytics.EventScreen
import di.Injector
import detector.AiDocumentDetector
import events.EventDispatcher
import events.EventDispatcherProvider
import events.EventDispatcherFactory
import events.EventSource
import events.PermissionType
import stages.OnboardingStage
import stages.StageStatus
import stages.DocumentType
import adapters.StagesViewAdapter
import viewmodels.OnboardingViewModel
import utils.CacheManager
import utils.CloseCodes
import utils.DialogManager
import androidx.recyclerview.widget.DividerItemDecoration
import utils.FontStyle
import utils.ButtonStyler
import utils.ResultCodes

/**
 * Needs a parcelable "config" extra and a layout holding the button, progress bar, title, subtitle
 * and stage list ids. It ends with ResultCodes.error, CloseCodes.ok, RESULT_CANCELED, or RESULT_OK
 * carrying "userStatus".
 */
internal class StatusActivity: AppCompatActivity() {

    /**
     * Passed to startActivityForResult for CountryConfigDialog; onActivityResult compares against
     * it to resume the stage at selectedIndex.
     */
    private val countryRequestCode = 345

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var stagesViewAdapter: StagesViewAdapter
    private lateinit var button: Button
    private lateinit var config: OnboardingConfig
    /**
     * Set in onCreate from EventDispatcherProvider, and every dispatch goes through ?. so events
     * are skipped while it is null.
     */
    private var eventDispatcher: EventDispatcher? = null
    private lateinit var parentLayout: View
    private lateinit var uncaughtExceptionPublisher: IUncaughtExceptionPublisher

    /**
     * Raw client JSON from the last config load. It is null until onClientConfigLoaded runs and is
     * reset on every onResume; onStageClicked reads null as "not loaded yet" and refreshes instead
     * of starting a stage.
     */
    private var clientJson: JSONObject? = null

    /**
     * Written by selectStage and read back when the country picker returns, so the chosen country
     * goes to the same stage that asked for it.
     */
    private var selectedIndex = 0

    private val startDate = Date()
    /**
     * Set once a config load finds every required stage done; from then on onBackPressed returns
     * without showing the exit dialog.
     */
    private var allStagesCompleted = false

    /**
     * Two parallel queues of permission names and request codes. They are always added to and
     * popped together, so their heads stay paired.
     */
    private val MY_PERMISSIONS = LinkedList<String>()
    private val MY_PERMISSIONS_IDS = LinkedList<Int>()

    /**
     * Stage waiting for camera permission. selectStage sets it before queueCameraPermission, and
     * the permission events dereference it with !!.
     */
    private var pendingStage: OnboardingStage? = null
    private var challengeEnabled: Boolean = false
    /**
     * Stays false until the first process ON_START, so the first start is not reported as a
     * restart.
     */
    private var inForeground = false

    val viewModel: OnboardingViewModel by viewModels()

    /**
     * Hands the parsed client config to every stage, in list order.
     */
    private fun applyClientConfig(clientConfig: ClientConfig) =
        config.stages.forEach {
            it.applyConfig(clientConfig)
        }

    /**
     * On an invalid config this dispatches the failure event and sets a Config error result before
     * finishing. onCreate still runs its remaining setup afterward, because finish() only
     * schedules the teardown.
     */
    private fun finishIfConfigInvalid() {
        if (!config.isValid) {
            eventDispatcher?.dispatch(OnboardingConfigFailed(2))
            val intent = Intent().apply {
                putExtra(
                    "onboardingError",
                    OnboardingError.Config()
                )
            }
            setResult(ResultCodes.error, intent)
            finish()
        }
    }

    /**
     * Walks the queue one head at a time. A head that is not granted is requested, and the walk
     * resumes in onRequestPermissionsResult. A head that is already granted is dropped and the
     * method recurses. Once the queue is empty, the granted event fires and pendingStage starts.
     * Example: queue [CAMERA] with camera already granted is emptied by one recursion, and the
     * stage starts with no prompt.
     */
    private fun requestCameraPermission() {
        when {
            MY_PERMISSIONS.size > 0 -> {
                if (ContextCompat.checkSelfPermission(
                        this,
                        MY_PERMISSIONS.first
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(MY_PERMISSIONS.first),
                        MY_PERMISSIONS_IDS.first
                    )
                } else {
                    MY_PERMISSIONS.removeFirst()
                    MY_PERMISSIONS_IDS.removeFirst()
                    requestCameraPermission()
                }
            }
            else -> {
                // Throws if pendingStage is null; selectStage sets it before anything is queued.
                eventDispatcher?.dispatch(PermissionGranted(2, PermissionType.CAMERA.string, pendingStage!!.type.string))
                pendingStage?.start(this)
            }
        }
    }

    /**
     * Replaces the handler of the calling thread, which is the main thread when reached from
     * onCreate. It captures the previous handler first so the crash can be passed on after
     * publishing.
     */
    private fun installUncaughtExceptionHandler() {
        val defaultHandler = Thread.currentThread().uncaughtExceptionHandler

        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, ex ->

            var message = ""
            var line = ""
            var fileName = ""
            var methodName = ""
            // If the message is null or the stack trace is empty, the assignment throws and is
            // swallowed. The fields not yet filled stay "", but the crash is still published.
            try {
                // Getting cause of exception occurrence
                message = ex.localizedMessage

                // Getting line of exception occurrence
                line = ex.stackTrace[0].lineNumber.toString()

                // Getting file name where exception occurred
                fileName = ex.stackTrace[0].fileName

                // Getting method where exception occurred
                methodName = ex.stackTrace[0].className + "." + ex.stackTrace[0].methodName
            } catch (ignored: Exception) {
            }

            // Publish the crash
            uncaughtExceptionPublisher.publish(UncaughtException(fileName, methodName, line, message, Log.getStackTraceString(ex))) {
                // Preventing double crash = delegate handling exception to original UncaughtExceptionHandler
                defaultHandler?.uncaughtException(thread, ex)

                // Forcing the current app shutdown
                Process.killProcess(Process.myPid())
            }
        }
    }

    /**
     * Reads the onboardingFont attribute of OnboardingFontTheme as a string, recycles the array,
     * and parses the string to Int. A missing value gives 0, and a non-numeric one throws
     * NumberFormatException, which is caught as 0. Example: "2" gives 2, "bold" gives 0.
     */
    private fun readFontThemeAttr(): Int {
        return try {
            val typedArrayAttributes = intArrayOf(R.attr.onboardingFont)
            val typedArray = obtainStyledAttributes(R.style.OnboardingFontTheme, typedArrayAttributes)
            typedArray.getString(0).also { typedArray.recycle() }?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Registered on the process lifecycle, not the activity's, so STOP and START fire only when
     * the whole app leaves or returns to the foreground.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
            eventDispatcher?.dispatch(OnboardingPaused(Analytics.currentScreen().string))
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            // Skips the restart event on the first START, which is the app's initial launch into
            // view.
            if (inForeground) {
                eventDispatcher?.dispatch(OnboardingRestarted(Analytics.currentScreen().string))
            }
            inForeground = true
        }
    }

    /**
     * Status label sent with selection analytics. Done wins over everything, and blocked is
     * reported only in sequential mode for a disabled stage.
     */
    private fun getStageStatusText(stage: OnboardingStage): String = when {
        stage.isDone -> StageStatus.DONE.string
        config.isSequential && !stage.isEnabled -> StageStatus.BLOCKED.string
        else -> StageStatus.TO_DO.string
    }

    /**
     * Maps each error subtype to a title and subtitle dialog. Unknown and any unmatched subtype
     * share the technical text, while SelfieLimitReached ends the activity instead of showing a
     * dialog.
     */
    private fun showOnboardingError(error: OnboardingError) {
        when (error) {
            is OnboardingError.Technical -> showErrorDialog(
                getString(R.string.onboarding_error_title_technical),
                getString(R.string.onboarding_error_subtitle_technical)
            )
            is OnboardingError.GeneralError -> showErrorDialog(
                getString(R.string.onboarding_error_title_authentication),
                getString(R.string.onboarding_error_subtitle_authentication)
            )
            is OnboardingError.Connection -> showErrorDialog(
                getString(R.string.onboarding_error_title_connection),
                getString(R.string.onboarding_error_subtitle_connection)
            )
            is OnboardingError.Selfie -> showErrorDialog(
                getString(R.string.onboarding_error_title_selfie),
                getString(R.string.onboarding_error_subtitle_selfie)
            )
            is OnboardingError.Unknown -> showErrorDialog(
                getString(R.string.onboarding_error_title_technical),
                getString(R.string.onboarding_error_subtitle_technical)
            )
            is OnboardingError.Iqa -> {
                // The pair holds two string resource ids, title first and subtitle second, looked
                // up for the diagnostic.
                val iqaDiagnosticPair = IqaDiagnostics.diagnosticPairFor(error.diagnostic)
                showErrorDialog(
                    getString(iqaDiagnosticPair.first),
                    getString(iqaDiagnosticPair.second)
                )
            }
            is OnboardingError.SelfieLimitReached -> {
                val intent = Intent()
                intent.putExtra("onboardingError", error)
                finishWithResult(intent, error)
            }
            else -> showErrorDialog(
                getString(R.string.onboarding_error_title_technical),
                getString(R.string.onboarding_error_subtitle_technical)
            )
        }
    }

    /**
     * Preloads the detector only when the client has the feature and at least one stage needs it.
     * find stops at the first match, so preload runs at most once per call.
     */
    private fun checkAiDocumentDetector(clientConfig: ClientConfig) {
        if (clientConfig.hasFeature("ai_document_detector")) {
            config.stages.find { it.requiresAiDetector }?.let {
                AiDocumentDetector.preload()
            }
        }
    }

    /**
     * Optional stages are ignored. An empty stage list returns true.
     */
    private fun areAllStagesDone(): Boolean {
        config.stages.forEach {
            if (!it.isDone && !it.isOptional) {
                return false
            }
        }
        return true
    }

    /**
     * Sends the client and the stage type's toString to the picker; the picked country is handled
     * in onActivityResult under countryRequestCode.
     */
    private fun startCountrySelection(typeStage: DocumentType) {
        val intent = Intent(this, CountryConfigDialog::class.java).apply {
            putExtra("onboardingClient", config.client)
            putExtra("typeStage", typeStage.toString())
        }
        startActivityForResult(intent, countryRequestCode)
    }

    /**
     * SELFIE, SELFIE_WITH_CHALLENGE and PASSPORT become pendingStage. Only the two selfie types go
     * through the camera permission queue, and only when the challenge is enabled. Other types
     * whose action is "SELECT" open the country picker before starting.
     */
    private fun selectStage(index: Int) {
        selectedIndex = index
        val onboardingStage: OnboardingStage = config.stages[index]
        when (onboardingStage.type) {
            DocumentType.SELFIE, DocumentType.SELFIE_WITH_CHALLENGE, DocumentType.PASSPORT -> {
                pendingStage = onboardingStage
                if (challengeEnabled && (onboardingStage.type == DocumentType.SELFIE || onboardingStage.type == DocumentType.SELFIE_WITH_CHALLENGE)) {
                    queueCameraPermission()
                } else {
                    onboardingStage.start(this)
                }
            }
            else -> if (onboardingStage.action == "SELECT") {
                startCountrySelection(onboardingStage.type)
            } else {
                onboardingStage.start(this)
            }
        }
    }

    /**
     * The pair's first value is raw JSON kept for stage status and the final userStatus, and the
     * second is parsed with Gson into ClientConfig. clientJson must be set before initStages,
     * which reads it. The adapter is notified after stages update, and the finish button appears
     * only when every required stage is done.
     */
    private fun onClientConfigLoaded(result: Pair<String, String>) {
        val (json, body) = result
        clientJson = JSONObject(json)
        val clientConfig = Gson().fromJson(body, ClientConfig::class.java)
        applyClientConfig(clientConfig)
        checkAiDocumentDetector(clientConfig)
        recyclerView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        initStages()
        stagesViewAdapter.notifyDataSetChanged()
        if (areAllStagesDone()) {
            eventDispatcher?.dispatch(OnboardingStagesCompleted(2))
            allStagesCompleted = true
            button.visibility = View.VISIBLE
            button.setText(R.string.onboarding_finish)
        }
    }

    /**
     * The pair carries the retry dialog's title first and its message second.
     */
    private fun onRetryDialogRequested(result: Pair<String, String>) {
        showRetryDialog(result.first, result.second)
    }

    /**
     * The observed payload is ignored; any finish request ends the activity with a GeneralError
     * result.
     */
    private fun onFinishRequested(void: Void?) {
        val intent = Intent().apply {
            putExtra(
                "onboardingError",
                OnboardingError.GeneralError()
            )
        }
        setResult(ResultCodes.error, intent)
        finish()
    }

    /**
     * Dispatches the failure using the error's toString, then returns the given intent, which may
     * be null, with ResultCodes.error.
     */
    private fun finishWithResult(intent: Intent?, error: OnboardingError) {
        eventDispatcher?.dispatch(OnboardingFailed(error.toString(), 2))
        setResult(ResultCodes.error, intent)
        finish()
    }

    /**
     * Queues CAMERA with request code 0 and starts the walk at once. Requests queued by earlier
     * calls, if still pending, stay ahead of it.
     */
    private fun queueCameraPermission() {
        MY_PERMISSIONS.addLast(Manifest.permission.CAMERA)
        MY_PERMISSIONS_IDS.addLast(0)
        requestCameraPermission()
    }

    /**
     * Analytics only. ANY_DOCUMENT reports the same DocSelected event as the listed document
     * types, and any other type reports nothing.
     */
    private fun notifyStageSelected(onboardingStage: OnboardingStage) {
        when (onboardingStage.type) {
            DocumentType.SELFIE, DocumentType.SELFIE_WITH_CHALLENGE ->
                eventDispatcher?.dispatch(
                    SelfieSelected(
                        onboardingStage.type.string,
                        getStageStatusText(onboardingStage)
                    )
                )
            DocumentType.ID_CARD, DocumentType.DRIVER_LICENSE,
            DocumentType.RESIDENCE_PERMIT, DocumentType.PASSPORT,
            DocumentType.HEALTH_INSURANCE_CARD ->
                eventDispatcher?.dispatch(
                    DocSelected(
                        onboardingStage.type.string,
                        getStageStatusText(onboardingStage)
                    )
                )
            DocumentType.OTHER_TRUSTED_DOCUMENT ->
                eventDispatcher?.dispatch(
                    OtdSelected(
                        getStageStatusText(onboardingStage)
                    )
                )
            DocumentType.ANY_DOCUMENT ->
                eventDispatcher?.dispatch(
                    DocSelected(
                        onboardingStage.type.string,
                        getStageStatusText(onboardingStage)
                    )
                )
            else -> {
            }
        }
    }

    /**
     * Order matters here: the layout is set before any findViewById, config is read before
     * anything uses it, and the dispatcher is created before finishIfConfigInvalid so the failure
     * event can be sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        Analytics.setCurrentScreen(EventScreen.STEP_SELECTOR)
        Injector.inject(this)
        button = findViewById(R.id.button_start_onboarding)
        // Throws if the "config" extra is absent.
        config = intent.getParcelableExtra<OnboardingConfig>("config")!!
        uncaughtExceptionPublisher = UncaughtExceptionPublisher.create(config.environment)
        parentLayout = findViewById(android.R.id.content)
        challengeEnabled = config.isChallengeEnabled
        EventDispatcherProvider.init(EventDispatcherFactory.create(config.environment, EventSource.alice))
        eventDispatcher = EventDispatcherProvider.get()

        // Check client configuration options
        finishIfConfigInvalid()
        installUncaughtExceptionHandler()
        ButtonStyler.setFontType(readFontThemeAttr())
        setupTitleViews()
        applyButtonStyle()
        // Every stage leaves mocked flow before the adapter first binds them.
        config.stages.forEach { it.setMockedFlow(false) }
        viewManager = LinearLayoutManager(this)
        stagesViewAdapter = StagesViewAdapter(config, this)
        progressBar = findViewById(R.id.progress_bar)
        recyclerView = findViewById<RecyclerView>(R.id.stages_recycler_view).apply {
            layoutManager = viewManager
            adapter = stagesViewAdapter
        }
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The list stays hidden until onClientConfigLoaded reveals it and hides the progress bar.
        recyclerView.visibility = View.INVISIBLE

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        // Observers are tied to this activity's lifecycle, so they deliver only while it is
        // started and are removed on destroy.
        viewModel.clientConfigResult().observe(this, Observer { onClientConfigLoaded(it) })
        viewModel.retryRequest().observe(this, Observer { onRetryDialogRequested(it) })
        viewModel.finishRequest().observe(this, Observer { onFinishRequested(it) })

        viewModel.setChallenge(config.client)
    }

    private fun setTextAppearanceCompat(context: Context, resId: Int, textView: TextView) {
        textView.setTextAppearance(resId)
    }

    private fun applyButtonStyle() {
        setTextAppearanceCompat(this, R.style.OnboardingButtonText, button)
        ButtonStyler.applyFont(button, FontStyle.REGULAR)
    }

    private fun setupTitleViews() {
        val title = findViewById<TextView>(R.id.status_title)
        val subtitle = findViewById<TextView>(R.id.status_subtitle)

        setTextAppearanceCompat(this, R.style.OnboardingTitleText, title)
        ButtonStyler.applyFont(title, FontStyle.BOLD)

        setTextAppearanceCompat(this, R.style.OnboardingSubtitleText, subtitle)
        ButtonStyler.applyFont(subtitle, FontStyle.REGULAR)
    }

    /**
     * Built during construction with this activity. create() may return null, so every dialog
     * chain uses ?. and shows nothing in that case.
     */
    private val dialogManager = DialogManager(this)

    /**
     * Close ends the flow with a selfie or document limit error, chosen by stage type; the
     * continue button only dismisses the dialog.
     */
    private fun showCloseDialog(typeStage: DocumentType) {
        dialogManager.create()?.setNegativeButton(getString(R.string.onboarding_close)) {
            val error: OnboardingError = when (typeStage) {
                DocumentType.SELFIE, DocumentType.SELFIE_WITH_CHALLENGE -> OnboardingError.SelfieLimitReached()
                else -> OnboardingError.DocumentLimitReached()
            }
            val intent = Intent()
            intent.putExtra("onboardingError", error)
            finishWithResult(intent, error)
        }?.setPositiveButton(getString(R.string.onboarding_docs_capturer_continue))
            ?.setTitle(getString(R.string.onboarding_error_title_technical))
            ?.setMessage(getString(R.string.onboarding_error_subtitle_max_number_of_documents))
            ?.show()
    }

    /**
     * Skipped while finishing, so no dialog is shown over a closing activity.
     */
    private fun showErrorDialog(title: String, subtitle: String) {
        if (!isFinishing) {
            dialogManager.create()?.setPositiveButton(getString(android.R.string.ok))
                ?.setTitle(title)
                ?.setMessage(subtitle)
                ?.show()
        }
    }

    /**
     * The positive button opens this app's system details page, where camera permission can be
     * granted by hand.
     */
    private fun showPermissionDeniedDialog() {
        if (!isFinishing) {
            dialogManager.create()?.setTitle(getString(R.string.onboarding_ask_for_permissions_title))
                ?.setMessage(getString(R.string.onboarding_ask_for_permissions_subtitle))
                ?.setPositiveButton(getString(R.string.onboarding_ask_for_permissions_ok_button)) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", this.packageName, null)
                    intent.data = uri
                    this@StatusActivity.startActivity(intent)
                }?.setNegativeButton(getString(R.string.onboarding_ask_for_permissions_cancel_button))?.show()
        }
    }

    /**
     * Retry reattaches the view model and reloads the config. Cancel ends the activity with
     * RESULT_CANCELED.
     */
    private fun showRetryDialog(title: String, message: String) {
        if (!isFinishing) {
            dialogManager.create()?.setTitle(title)
                ?.setMessage(message)?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                    viewModel.attach(this)
                    viewModel.refresh()
                }?.setNegativeButton(getString(android.R.string.cancel)) {
                    setResult(Activity.RESULT_CANCELED)
                    this@StatusActivity.finish()
                }?.show()
        }
    }

    /**
     * With JSON, each stage takes its status and settings from it; without it, each stage only has
     * mocked flow turned off. The first stage is enabled only when not done, and each later stage
     * decides from all stages before it. Example: for index 2, subList(0, 2) passes stages 0 and
     * 1.
     */
    private fun initStages() {
        config.stages.forEachIndexed { index, onboardingStage ->
            // Send clientConfiguration to onboardingStage object
            if (clientJson != null) {
                onboardingStage.updateStatus(clientJson!!)
                onboardingStage.updateSettings(clientJson!!)
            } else {
                onboardingStage.setMockedFlow(false)
            }

            if (index == 0) {
                onboardingStage.setInitiallyEnabled(!onboardingStage.isDone)
            } else {
                val prevStages = config.stages.subList(0, index)
                onboardingStage.updateEnabled(prevStages)
            }
        }
    }

    /**
     * CloseCodes.ok and ResultCodes.error end this activity whatever the request code was.
     * Otherwise, request code 1 may carry a stage error to show, and a country pick starts its
     * stage. Any other result shows the progress bar until the refresh from onResume, which
     * follows, reloads the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == CloseCodes.ok) {
            setResult(CloseCodes.ok)
            finish()
            return
        } else if (resultCode == ResultCodes.error) {
            // Check if there is an error generated
            val error: OnboardingError? = data?.getParcelableExtra("onboardingError")
            finishWithResult(
                data,
                error ?: OnboardingError.Unknown()
            )
            return
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Both !! throw if the data intent or its "onboardingResult" extra is missing.
            val result = data!!.getParcelableExtra<OnboardingResult>("onboardingResult")!!
            if (result is OnboardingResult.Error) {
                showOnboardingError(result.error)
            }
        }

        if (countryRequestCode == requestCode && resultCode == Activity.RESULT_OK) {
            val onboardingStage = config.stages[selectedIndex]
            val country = data?.getStringExtra("issuingCountry")
            // Throws if the picker returned RESULT_OK without "issuingCountry".
            onboardingStage.setIssuingCountry(country!!)
            onboardingStage.start(this)
        } else {
            progressBar = findViewById(R.id.progress_bar)
            recyclerView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        eventDispatcher?.dispatch(StepSelector())
    }

    override fun onBackPressed() {
        eventDispatcher?.dispatch(BackPressed(EventScreen.STEP_SELECTOR.string))
        // The loop body returns at once, so this acts as an early exit: no exit dialog while
        // finishing or after all stages complete.
        while (isFinishing or allStagesCompleted) {
            return
        }

        // "Yes" detaches the process observer so no pause event follows, then cancels. "No" only
        // records that the popup was dismissed.
        dialogManager.create()?.setNegativeButton(getString(R.string.onboarding_yes)) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
            eventDispatcher?.dispatch(OnboardingCanceled(2))
            setResult(Activity.RESULT_CANCELED)
            finish()
        }?.setPositiveButton(getString(R.string.onboarding_no)) {
            eventDispatcher?.dispatch(ExitPopupCanceled())
        }?.setTitle(getString(R.string.onboarding_title_really_sure_to_exit))
            ?.setMessage(getString(R.string.onboarding_subtitle_really_sure_to_exit))?.show()
    }

    /**
     * Every resume reloads the config, including after a stage or picker returns. Clearing
     * clientJson first makes taps during the reload trigger another refresh instead of using stale
     * status.
     */
    override fun onResume() {
        super.onResume()
        clientJson = null
        viewModel.attach(this)
        viewModel.refresh()
    }

    /**
     * Sets this thread's handler to null, so later crashes fall back to the thread's default
     * handling.
     */
    override fun onDestroy() {
        super.onDestroy()
        Thread.currentThread().uncaughtExceptionHandler = null
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }

    /**
     * Clears the cache and records the selection on every tap, even when the stage will not start.
     */
    fun onStageClicked(position: Int) {
        CacheManager.clearCache()

        val onboardingStage: OnboardingStage = config.stages[position]

        notifyStageSelected(onboardingStage)
        if (clientJson == null) {
            viewModel.attach(this)
            viewModel.refresh()
        } else {
            // The checks run in order: done, then optional, then blocked. An optional stage that
            // is not done starts at once, unless it is shown as blocked.
            if (onboardingStage.isDone) {
                Snackbar.make(parentLayout, getString(R.string.onboarding_stage_done), Snackbar.LENGTH_LONG).show()
            } else if (onboardingStage.isOptional && onboardingStage.isEnabled) {
                selectStage(position)
            } else {
                if (config.isSequential && !onboardingStage.isEnabled) {
                    Snackbar.make(parentLayout, getString(R.string.onboarding_stage_blocked), Snackbar.LENGTH_LONG).show()
                } else {
                    selectStage(position)
                }
            }
        }
    }

    /**
     * "userStatus" is the "user" value of the client JSON as a string. It becomes the text "null"
     * when clientJson is null, and JSONObject.get throws if the key is absent.
     */
    fun onFinishClicked(view: View) {
        val endDate = Date()
        val transactionDuration: Long = endDate.time - startDate.time
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        eventDispatcher?.dispatch(OnboardingSucceeded(2))
        val intent = Intent().apply {
            putExtra("userStatus", clientJson?.get("user").toString())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Only the first result is checked. An empty result array changes nothing, and a denial leaves
     * CAMERA at the head of the queue.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                eventDispatcher?.dispatch(PermissionDenied(2, PermissionType.CAMERA.string, pendingStage!!.type.string))
                showPermissionDeniedDialog()
            } else {
                MY_PERMISSIONS.removeFirst()
                MY_PERMISSIONS_IDS.removeFirst()
                requestCameraPermission()
            }
        }
    }

}
