/*
 * Shows a screen where the user picks which side of a document to photograph. First the onboarding
 * client fetches a document id, then it uploads the document type and country to get document
 * properties. onCreate reads the client, the configs and the flags from the intent, picks a
 * one-side or two-side layout, and starts the fetch-then-upload chain; on recreation it reuses the
 * saved id and front image. Tapping a side can first check camera permission through
 * pendingAction, then starts DocumentCapturerActivity with request code 1 for the front or 2 for
 * the back. onActivityResult draws each returned image, and once both capture flags are true it
 * returns the document config after a short delay.
 */
package com.lordabex.onboarding.activities.document

import model.DocumentConfig
import model.DocumentProperties
import model.DocumentSide
import model.DocumentStageConfig
import model.DocumentType
import results.OnboardingError
import client.OnboardingClient
import client.OnboardingClient.OnboardingResponse
import analytics.Analytics
import analytics.EventScreen
import events.EventDispatcher
import events.EventDispatcherFactory
import events.EventDispatcherProvider
import events.EventSource
import events.PermissionType
import stage.StageType
import com.lordabex.onboarding.R.attr as AttrIds
import com.lordabex.onboarding.R.color as ColorIds
import com.lordabex.onboarding.R.drawable as DrawableIds
import com.lordabex.onboarding.R.layout as LayoutIds
import com.lordabex.onboarding.R.string as StringIds
import com.lordabex.onboarding.R.style as StyleIds
import com.lordabex.onboarding.R.id as ViewIds
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.common.action.PermissionDenied
import com.lordabex.onboarding.events.new_.common.action.PermissionGranted
import com.lordabex.onboarding.events.new_.docsideselector.action.BackDocSideSelected
import com.lordabex.onboarding.events.new_.docsideselector.action.FrontDocSideSelected
import com.lordabex.onboarding.events.new_.docsideselector.screen.DocSideSelector
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import utils.DialogManager
import utils.FontStyle
import utils.ButtonStyler
import util.ImageUtils
import util.RC_ERROR
import util.RC_EXIT_SUCCESS
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Keeps capture progress in fields shared by the lifecycle callbacks, the network callbacks and
 * the click handlers, so these fields are the only link between the fetch, upload and capture
 * steps.
 */
class IntermediateDocumentStageActivity : AppCompatActivity() {
    private lateinit var frontSideImageView: ImageView
    private lateinit var frontSideTitleView: TextView
    private lateinit var frontSideMaskView: AppCompatImageView

    private lateinit var backSideImageView: ImageView
    private lateinit var backSideMaskView: AppCompatImageView

    private lateinit var progressBar: ProgressBar
    /**
     * Holds selectedCountry when countryCode is the literal "SELECT", otherwise countryCode. It is
     * set before singleSided, the layout choice and the mask choice read it.
     */
    private lateinit var documentIssuingCountry: String

    private lateinit var onboardingClient: OnboardingClient
    /**
     * Stays null until a fetch succeeds or a saved value is restored; both launch methods refuse
     * to start a capture while it is null.
     */
    private var documentId: String? = null
    private lateinit var documentConfig: DocumentConfig
    /**
     * Filled in place by update() from a 200 upload response and passed to the capturer on each
     * launch.
     */
    private var documentProperties = DocumentProperties()
    private var documentStageConfig = DocumentStageConfig()

    /**
     * The screen counts as complete only when frontCaptured && backCaptured; for the one-side
     * layout, setContentLayout sets backCaptured to true at once, so the front capture alone
     * completes it.
     */
    private var singleSided: Boolean = false
    private var frontCaptured: Boolean = false
    private var backCaptured: Boolean = false
    /**
     * The front image is kept as raw bytes so onSaveInstanceState can store it and showFrontImage
     * can redraw it. The back image is decoded straight into the view and not kept.
     */
    private var frontImageBytes: ByteArray? = null

    private lateinit var parentLayout: View
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView

    /**
     * When true, side taps go through checkCameraPermission; when false, they launch the capture
     * directly.
     */
    private var askForPermission: Boolean = false
    /**
     * Set by each side tap before the permission check, so the most recently tapped side is the
     * one launched after a grant.
     */
    private var pendingAction: (() -> Unit)? = null
    private var stageType: StageType? = null
    private var clientConfig: ClientConfig? = null

    /**
     * Every dispatch uses ?., so events are skipped while this is null.
     */
    private var eventBus: EventDispatcher? = null
    /**
     * Used by the fetch and upload error dialogs; the permission dialog builds its own
     * DialogManager.
     */
    private val alertBuilder = DialogManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! here and on typeStage, documentStageConfig and documentConfig below throws if the
        // caller left that extra out.
        onboardingClient =
            intent.getParcelableExtra<OnboardingClient>("client")!!
        Analytics.setCurrentScreen(EventScreen.DOC_SIDE_SELECTOR)
        // The provider must be initialised with a dispatcher for this client id before get() below
        // reads it into eventBus.
        EventDispatcherProvider.init(
            EventDispatcherFactory.create(
                onboardingClient.clientId,
                EventSource.alice
            )
        )
        eventBus = EventDispatcherProvider.get()

        // valueOf throws IllegalArgumentException if the extra does not match a StageType constant
        // name.
        stageType = StageType.valueOf(intent.getStringExtra("typeStage")!!)

        documentStageConfig =
            intent.getParcelableExtra<DocumentStageConfig>("documentStageConfig")!!
        documentConfig =
            intent.getParcelableExtra<DocumentConfig>("documentConfig")!!

        askForPermission = intent.getBooleanExtra("askForPermission", false)
        // Gson returns null for a null JSON string, so a missing extra leaves clientConfig null.
        clientConfig =
            Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        documentIssuingCountry =
            if (documentConfig.countryCode == "SELECT") documentConfig.selectedCountry else documentConfig.countryCode
        // Passports and Romanian ID cards only have a front side to capture
        singleSided = when (documentConfig.documentType) {
            DocumentType.PASSPORT -> true
            DocumentType.IDCARD -> documentIssuingCountry == "ROU"
            else -> false
        }

        // singleSided must be known before this call because it picks the layout, and every
        // findViewById below depends on that layout being set.
        setContentLayout()
        styleHeaderTexts()

        parentLayout =
            findViewById(android.R.id.content)
        titleView = findViewById(ViewIds.tv_document_capture_title)
        frontSideTitleView = findViewById(ViewIds.front_side)
        subtitleView = findViewById(ViewIds.tv_document_capture_description)
        frontSideImageView = findViewById(ViewIds.iv_front_side)
        frontSideMaskView = findViewById(ViewIds.iv_front_side_icon)
        progressBar = findViewById(ViewIds.progress_bar)

        styleTitles()
        // The back views exist only in the two-side layout, so they are looked up only in that
        // case.
        if (!singleSided) {
            backSideImageView = findViewById(ViewIds.iv_back_side)
            backSideMaskView = findViewById(ViewIds.iv_back_side_icon)
        }

        // Needs titleView, frontSideTitleView and the mask views assigned above.
        applyDocumentMasks()

        // On recreation, the saved documentId and front image are reused. The fetch runs again
        // when no documentId was saved, else the upload runs again for the document properties.
        if (savedInstanceState != null) {
            documentId = savedInstanceState.getString("documentId")
            if (documentId == null) loadDocumentStage() else uploadDocument()

            // Only the front state is restored; backCaptured goes back to its layout default.
            // Hiding the progress bar shows the restored image even while the rerun network step
            // is still in flight.
            if (savedInstanceState.getBoolean("isFrontBitmap", false)) {
                frontImageBytes = savedInstanceState.getByteArray("frontBitmap")
                showFrontImage()
                frontCaptured = true
                progressBar.visibility = View.INVISIBLE
            }
        } else {
            // A fresh start hides the side views until a successful upload response calls
            // restoreContentViews.
            showLoadingState()
            loadDocumentStage()
        }
    }

    /**
     * Marking backCaptured up front is what lets a single front capture satisfy the completion
     * check in onActivityResult.
     */
    private fun setContentLayout() {
        if (singleSided) {
            setContentView(LayoutIds.single_side)
            backCaptured = true
        } else {
            setContentView(LayoutIds.double_side)
        }
    }

    /**
     * Sets the header title and the mask drawables for each document type. An IDCARD issued by
     * "ROU" gets the passport front mask and its own front title, with no back mask; types not
     * listed keep the layout defaults.
     */
    private fun applyDocumentMasks() {
        when (documentConfig.documentType) {
            DocumentType.PASSPORT -> {
                titleView.setText(StringIds.passport_title)
                frontSideMaskView.setImageResource(DrawableIds.passport_front)
            }

            DocumentType.IDCARD -> {
                titleView.setText(StringIds.id_card_title)
                if (documentIssuingCountry == "ROU") {
                    frontSideMaskView.setImageResource(DrawableIds.passport_front)
                    frontSideTitleView.setText(StringIds.romania_id_front_title)
                } else {
                    frontSideMaskView.setImageResource(DrawableIds.id_card_front)
                    backSideMaskView.setImageResource(DrawableIds.id_card_back)
                }
            }

            DocumentType.DRIVERLICENSE -> {
                titleView.setText(StringIds.driver_license_title)
                frontSideMaskView.setImageResource(DrawableIds.driver_license_front)
                backSideMaskView.setImageResource(DrawableIds.driver_license_back)
            }

            DocumentType.RESIDENCEPERMIT -> {
                titleView.setText(StringIds.residence_permit_title)
                frontSideMaskView.setImageResource(DrawableIds.residence_permit_front)
                backSideMaskView.setImageResource(DrawableIds.residence_permit_back)
            }

            DocumentType.HEALTHINSURANCECARD -> {
                titleView.setText(StringIds.health_insurance_title)
                frontSideMaskView.setImageResource(DrawableIds.health_insurance_front)
                backSideMaskView.setImageResource(DrawableIds.health_insurance_back)
            }

            else -> {}
        }
    }

    /**
     * Applies the text appearance from the style resource resId to textView.
     */
    private fun applyTextAppearance(context: Context, resId: Int, textView: TextView) {
        textView.setTextAppearance(resId)
    }

    /**
     * Each side title gets the title style and the regular font; the back title is looked up here
     * because it exists only in the two-side layout. The font type from getFontTheme is set on
     * ButtonStyler last.
     */
    private fun styleTitles() {
        if (!singleSided) {
            val backTitle: TextView = findViewById(ViewIds.back_side)
            applyTextAppearance(this, StyleIds.onboardingTitle, backTitle)
            ButtonStyler.applyFont(backTitle, FontStyle.REGULAR)
        }
        applyTextAppearance(this, StyleIds.onboardingTitle, frontSideTitleView)
        ButtonStyler.applyFont(frontSideTitleView, FontStyle.REGULAR)
        ButtonStyler.setFontType(getFontTheme())
    }

    /**
     * The header views are found by id here because this runs before titleView and subtitleView
     * are assigned in onCreate.
     */
    private fun styleHeaderTexts() {
        val headTitle: TextView = findViewById(ViewIds.tv_document_capture_title)
        val headSubtitle: TextView = findViewById(ViewIds.tv_document_capture_description)

        applyTextAppearance(this, StyleIds.onboardingHeaderTitle, headTitle)
        ButtonStyler.applyFont(headTitle, FontStyle.BOLD)
        applyTextAppearance(this, StyleIds.onboardingHeaderSubtitle, headSubtitle)
        ButtonStyler.applyFont(headSubtitle, FontStyle.REGULAR)
    }

    /**
     * On a 200 response, reads "document_id" from the JSON body and chains straight into
     * uploadDocument. A non-200 success, a connection failure or any other failure shows the retry
     * dialog, while GeneralError and ServerError finish with RC_ERROR carrying the received error.
     * JSONObject and getString throw if the body is not JSON or lacks the key.
     */
    private fun loadDocumentStage() {
        onboardingClient.fetchDocument(documentConfig) { response ->
            when (response) {
                is OnboardingResponse.Success -> {
                    when (response.result.statusCode) {
                        HttpURLConnection.HTTP_OK -> {
                            val jsonBody = JSONObject(response.result.body)
                            documentId = jsonBody.getString("document_id")
                            uploadDocument()
                        }

                        else -> {
                            showFetchErrorDialog(
                                title = getString(StringIds.onboarding_error_title_technical),
                                subtitle = getString(StringIds.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }

                is OnboardingResponse.Failure -> {
                    when (response.error) {
                        is OnboardingError.GeneralError -> {
                            finishWithError(response.error)
                        }

                        is OnboardingError.ServerError -> {
                            finishWithError(response.error)
                        }

                        is OnboardingError.ConnectionError -> {
                            showFetchErrorDialog(
                                title = getString(StringIds.onboarding_error_title_connection),
                                subtitle = getString(StringIds.onboarding_error_subtitle_connection)
                            )
                        }

                        else -> {
                            showFetchErrorDialog(
                                title = getString(StringIds.onboarding_error_title_technical),
                                subtitle = getString(StringIds.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses showLoadingState. uploadDocument calls it on every Success response, including
     * non-200 ones, before showing any error dialog.
     */
    private fun restoreContentViews() {
        progressBar.visibility = View.INVISIBLE

        findViewById<TextView>(ViewIds.front_side).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(ViewIds.front_side_container).visibility = View.VISIBLE

        if (!singleSided) {
            findViewById<TextView>(ViewIds.back_side).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.back_side_container).visibility = View.VISIBLE
        }
    }

    private fun showLoadingState() {
        progressBar.visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.front_side).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(ViewIds.front_side_container).visibility = View.INVISIBLE

        if (!singleSided) {
            findViewById<TextView>(ViewIds.back_side).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(ViewIds.back_side_container).visibility = View.INVISIBLE
        }
    }

    /**
     * Retry reruns the whole fetch. Cancel finishes with RESULT_OK but no result intent, unlike
     * returnResultAndFinish, which adds documentConfig.
     */
    private fun showFetchErrorDialog(title: String, subtitle: String) {
        alertBuilder.create()
            ?.setTitle(title)
            ?.setMessage(subtitle)
            ?.setPositiveButton(getString(StringIds.onboarding_doc_capturer_retry)) { loadDocumentStage() }
            ?.setNegativeButton(getString(android.R.string.cancel)) {
                setResult(RESULT_OK); finish()
            }
            ?.show()
    }

    /**
     * Retry reruns only the upload, so the documentId already fetched is kept.
     */
    private fun showUploadErrorDialog(title: String, subtitle: String) {
        alertBuilder.create()
            ?.setTitle(title)
            ?.setMessage(subtitle)
            ?.setPositiveButton(getString(StringIds.onboarding_doc_capturer_retry)) { uploadDocument() }
            ?.setNegativeButton(getString(android.R.string.cancel)) {
                setResult(RESULT_OK); finish()
            }
            ?.show()
    }

    /**
     * Reads the onboardingFontTheme attribute from the style as a string and parses it as an int,
     * so "2" gives 2. A missing value becomes "0", giving 0, and any exception, including a
     * NumberFormatException, also gives 0.
     */
    private fun getFontTheme(): Int {
        try {
            val attrs = intArrayOf(AttrIds.onboardingFontTheme)
            val typedArray = obtainStyledAttributes(StyleIds.onboardingFontTheme, attrs)

            val fontTheme = typedArray.getString(0)
            typedArray.recycle()
            return Integer.parseInt(fontTheme ?: "0")
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Returns early when the activity is finishing so no dialog is shown. The positive button
     * opens this app's system details page using a package: URI built from packageName; the
     * negative button only dismisses.
     */
    private fun showPermissionDeniedDialog() {
        if (isFinishing) {
            return
        }
        val dialog = DialogManager(this).create()
        dialog?.setTitle(getString(StringIds.onboarding_ask_for_permissions_title))
        dialog?.setMessage(getString(StringIds.onboarding_ask_for_permissions_subtitle))
        dialog?.setPositiveButton(getString(StringIds.onboarding_ask_for_permissions_ok_button)) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        dialog?.setNegativeButton(getString(StringIds.onboarding_permissions_cancel_button)) {}
        dialog?.show()
    }

    /**
     * Saves only documentId and the front bytes; isFrontBitmap tells onCreate whether frontBitmap
     * is present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        documentId?.let { outState.putString("documentId", it) }
        frontImageBytes?.let {
            outState.putBoolean("isFrontBitmap", true)
            outState.putByteArray("frontBitmap", it)
        }
    }

    /**
     * RC_EXIT_SUCCESS and RC_ERROR from a child are passed up before the request codes are
     * checked, so they apply to either side. For RC_ERROR a new GeneralError is sent rather than
     * the child's data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RC_EXIT_SUCCESS) {
            setResult(RC_EXIT_SUCCESS)
            finish()
            return
        }

        if (resultCode == RC_ERROR) {
            val resultIntent = Intent()
            resultIntent.putExtra("onboardingError", OnboardingError.GeneralError())
            setResult(RC_ERROR, resultIntent)
            finish()
            return
        }

        // A front result stores the bytes under the key given by DocumentSide.FRONT.description();
        // data!! throws if the capturer returned no intent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            findViewById<ConstraintLayout>(ViewIds.front_side_container)
                .setBackgroundColor(ContextCompat.getColor(this, ColorIds.onboardingSurface))
            frontCaptured = true
            frontImageBytes = data!!.getByteArrayExtra(DocumentSide.FRONT.description())
            showFrontImage()
            frontSideImageView.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.front_side).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.iv_front_side_icon).visibility = View.INVISIBLE
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            findViewById<ConstraintLayout>(ViewIds.back_side_container)
                .setBackgroundColor(ContextCompat.getColor(this, ColorIds.onboardingSurface))
            backCaptured = true
            // The back bytes are decoded and shown here at once and never stored, so they are not
            // part of the saved state.
            val bytes = data!!.getByteArrayExtra(DocumentSide.BACK.description())!!
            // The corner radius is 15 dp converted with dpToPixels; at density 2.0 that is 30f,
            // then 30 px after toInt().
            val bitmap: Bitmap = ImageUtils.roundCorners(
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size),
                cornerRadius = dpToPixels(this, 15f).toInt()
            )
            backSideImageView.setImageBitmap(bitmap)
            backSideImageView.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.back_side).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.iv_back_side_icon).visibility = View.INVISIBLE
        }
        // Checked after every result, cancels included. For a one-side document the first front
        // result makes both flags true, so the finish is scheduled.
        if (frontCaptured && backCaptured) {
            finishAfterDelay()
        }
    }

    /**
     * Shared by onActivityResult and state restore; frontImageBytes must be non-null, or the !!
     * throws.
     */
    private fun showFrontImage() {
        val bitmap: Bitmap = ImageUtils.roundCorners(
            bitmap = BitmapFactory.decodeByteArray(frontImageBytes, 0, frontImageBytes!!.size),
            cornerRadius = dpToPixels(this, 15f).toInt()
        )
        frontSideImageView.setImageBitmap(bitmap)
        frontSideImageView.visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.front_side).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.iv_front_side_icon).visibility = View.INVISIBLE
    }

    /**
     * The no-argument Handler posts to the current thread's looper, so the captured images stay
     * visible for 1600 ms before returnResultAndFinish runs.
     */
    private fun finishAfterDelay() {
        Handler().postDelayed({
            returnResultAndFinish()
        }, 1600)
    }

    /**
     * Hands the document config back with RESULT_OK.
     */
    private fun returnResultAndFinish() {
        val resultIntent = Intent()
        resultIntent.putExtra("documentConfig", documentConfig)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * A null id shows a snackbar; an empty id or a front already captured does nothing.
     * clientConfig is serialised back to JSON for the capturer, and the request code 1 is what
     * onActivityResult matches for the front.
     */
    private fun launchFrontSideCapture() {
        if (documentId == null) {
            Snackbar.make(
                parentLayout,
                getString(StringIds.onboarding_document_id_missing),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }
        if (frontCaptured.not() && documentId!!.isNotEmpty()) {
            val intent = Intent(this, DocumentCapturerActivity::class.java)
            intent.putExtra("documentId", documentId)
            intent.putExtra("clientConfig", Gson().toJson(clientConfig))
            intent.putExtra("documentConfig", documentConfig)
            intent.putExtra("documentSide", DocumentSide.FRONT.name)
            intent.putExtra("documentStageConfig", documentStageConfig)
            intent.putExtra("documentProperties", documentProperties)
            intent.putExtra("client", onboardingClient)
            intent.putExtra("askForPermission", askForPermission)
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Mirrors launchFrontSideCapture for the back side with request code 2 and the backCaptured
     * flag.
     */
    private fun launchBackSideCapture() {
        if (documentId == null) {
            Snackbar.make(
                parentLayout,
                getString(StringIds.onboarding_document_id_missing),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }
        if (backCaptured.not() && documentId!!.isNotEmpty()) {
            val intent = Intent(this, DocumentCapturerActivity::class.java)
            intent.putExtra("documentId", documentId)
            intent.putExtra("clientConfig", Gson().toJson(clientConfig))
            intent.putExtra("documentConfig", documentConfig)
            intent.putExtra("documentSide", DocumentSide.BACK.name)
            intent.putExtra("documentStageConfig", documentStageConfig)
            intent.putExtra("documentProperties", documentProperties)
            intent.putExtra("client", onboardingClient)
            intent.putExtra("askForPermission", askForPermission)
            startActivityForResult(intent, 2)
        }
    }

    /**
     * Works out the same country as documentIssuingCountry. Unlike the fetch, a ServerError here
     * falls into else and offers a retry, and a GeneralError finishes with a fresh GeneralError
     * instead of the received one.
     */
    private fun uploadDocument() {
        val countryCode =
            if (documentConfig.countryCode == "SELECT") documentConfig.selectedCountry else documentConfig.countryCode
        onboardingClient.uploadDocument(documentConfig.documentType, countryCode) { response ->
            when (response) {
                is OnboardingResponse.Success -> {
                    restoreContentViews()
                    when (response.result.statusCode) {
                        HttpURLConnection.HTTP_OK -> {
                            val jsonBody = JSONObject(response.result.body)
                            documentProperties.update(jsonBody)
                        }

                        else -> {
                            showUploadErrorDialog(
                                title = getString(StringIds.onboarding_error_title_technical),
                                subtitle = getString(StringIds.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }

                is OnboardingResponse.Failure -> {
                    when (response.error) {
                        is OnboardingError.GeneralError -> {
                            val internalErrorIntent = Intent()
                            internalErrorIntent.putExtra(
                                "onboardingError",
                                OnboardingError.GeneralError()
                            )
                            setResult(RC_ERROR, internalErrorIntent)
                            finish()
                        }

                        is OnboardingError.ConnectionError -> {
                            showUploadErrorDialog(
                                title = getString(StringIds.onboarding_error_title_connection),
                                subtitle = getString(StringIds.onboarding_error_subtitle_connection)
                            )
                        }

                        else -> {
                            showUploadErrorDialog(
                                title = getString(StringIds.onboarding_error_title_technical),
                                subtitle = getString(StringIds.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Multiplies by the display density; for example, 15 dp at density 3.0 gives 45f.
     */
    private fun dpToPixels(context: Context, dp: Float): Float {
        val scale = context.resources.displayMetrics.density
        return dp * scale
    }

    /**
     * The event carries "" when no document id has been fetched yet. pendingAction is set before
     * checkCameraPermission, which invokes it with !! when permission is already granted.
     */
    fun onBackSideClicked(view: View) {
        eventBus?.dispatch(
            BackDocSideSelected(documentId ?: "", documentConfig.documentType.stringToEventDomain())
        )
        pendingAction = { launchBackSideCapture() }
        if (askForPermission) {
            checkCameraPermission()
        } else {
            launchBackSideCapture()
        }
    }

    fun onFrontSideClicked(view: View) {
        eventBus?.dispatch(
            FrontDocSideSelected(documentId ?: "", documentConfig.documentType.stringToEventDomain())
        )
        pendingAction = { launchFrontSideCapture() }
        if (askForPermission) {
            checkCameraPermission()
        } else {
            launchFrontSideCapture()
        }
    }

    /**
     * Only the first result is read because only CAMERA is requested, and the request code is not
     * checked. An empty result array does nothing. A grant here runs the pending launch without
     * dispatching PermissionGranted.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                eventBus?.dispatch(
                    PermissionDenied(
                        2,
                        PermissionType.CAMERA.string,
                        stageType!!.string
                    )
                )
                showPermissionDeniedDialog()
            } else {
                // pendingAction is null when the activity was recreated while the request was open.
                pendingAction?.invoke()
            }
        }
    }

    /**
     * The request uses request code 0, and the answer comes back through
     * onRequestPermissionsResult. stageType!! requires the typeStage extra to have been parsed in
     * onCreate.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA), 0
            )
        } else {
            eventBus?.dispatch(
                PermissionGranted(
                    2,
                    PermissionType.CAMERA.string,
                    stageType!!.string
                )
            )
            pendingAction!!.invoke()
        }
    }

    /**
     * The BackPressed event is sent even when the press is then ignored. Once both sides are
     * captured, back does nothing, which leaves the delayed finish in charge; otherwise it
     * finishes with RESULT_CANCELED.
     */
    override fun onBackPressed() {
        eventBus?.dispatch(BackPressed(EventScreen.DOC_SIDE_SELECTOR.string))
        if (isFinishing) {
            return
        }
        if (frontCaptured && backCaptured) {
            return
        }
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Sends the received error back as the "onboardingError" extra with RC_ERROR.
     */
    private fun finishWithError(error: OnboardingError) {
        val errorIntent = Intent()
        errorIntent.putExtra("onboardingError", error)
        setResult(RC_ERROR, errorIntent)
        finish()
    }

    /**
     * Runs each time the screen becomes visible, including after returning from the capturer, so
     * DocSideSelector can be dispatched more than once.
     */
    override fun onStart() {
        super.onStart()
        eventBus?.dispatch(DocSideSelector())
    }

    companion object
}
