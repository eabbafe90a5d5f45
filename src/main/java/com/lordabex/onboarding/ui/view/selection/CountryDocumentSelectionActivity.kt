/*
 * Lets the user pick a document's issuing country and document type, then launches document
 * capture and passes its result back to the caller. onCreate reads the intent extras, binds the
 * views and calls loadCountries. On success, processHierarchy builds the translated country list
 * and the set of recognized countries, and updateDocumentTypes rebuilds the type list and the
 * start button state from selectedCountry. The country picker returns on request code 4, which
 * changes selectedCountry and redraws the types. onStartClicked starts capture on request code 2,
 * and any result other than cancelled is forwarded to the caller before this screen finishes.
 */
package com.lordabex.onboarding.ui.view.selection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountrySearched
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountrySelected
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocReadStarted
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocTypeSelected
import com.lordabex.onboarding.events.new_.doccountryselector.screen.DocRecognitionSelector
import com.lordabex.onboarding.ui.view.country.CountrySelectionActivity
import com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import adapters.DocumentTypesAdapter
import analytics.Analytics
import analytics.EventScreen
import model.DocumentConfig
import model.DocumentStageConfig
import model.DocumentType
import results.OnboardingError
import client.OnboardingClient
import events.EventDispatcher
import events.EventDispatcherFactory
import events.EventDispatcherProvider
import events.EventSource
import com.google.gson.Gson
import resources.R
import stages.StageTypes
import utils.CountryCodeHelper
import utils.DialogManager
import utils.ResultCodes

class CountryDocumentSelectionActivity: AppCompatActivity() {
    /**
     * Set in onCreate from EventDispatcherProvider; every dispatch uses a safe call, so while this
     * is null events are skipped.
     */
    private var eventDispatcher: EventDispatcher? = null

    // Attributes affecting behaviour
    private var clientConfig: ClientConfig? = null

    // Attributes affecting behaviour
    private var askForPermission: Boolean = false
    
    // Views
    private var selectedCountryTextView: TextView? = null
    private var countryPickerView: View? = null
    private lateinit var onboardingClient: OnboardingClient
    private lateinit var progressBar: ProgressBar
    private lateinit var issuingCountryTextView: TextView
    private lateinit var allowedDocumentsTextView: TextView
    private var documentTypesRecyclerView: RecyclerView? = null
    private lateinit var documentTypesAdapter: DocumentTypesAdapter
    private lateinit var startButton: Button

    // Layout manager
    private lateinit var viewManager: LinearLayoutManager

    // Attributes for the selection of countries/document types
    private lateinit var supportedDocumentTypesPerCountry: JSONObject
    /**
     * Comes from a required extra; "SELECT" means no preselected country.
     * updateSelectedCountryText swaps that value for localeCountry, and a picker result overwrites
     * it.
     */
    private lateinit var selectedCountry: String
    /**
     * Null means no specific type was chosen, so onStartClicked launches the any-document capture
     * instead of a single document stage. Every activity result resets it to null.
     */
    private var selectedDocumentType: DocumentType? = null
    /**
     * An empty list means no restriction: isCountryAllowed accepts every country and
     * updateDocumentTypes skips filtering.
     */
    private var allowedTypes: ArrayList<DocumentType> = arrayListOf()

    /**
     * Three-letter country code of the default locale, filled in processHierarchy and used when no
     * country was preselected.
     */
    private var localeCountry: String = ""

    /**
     * Countries whose documents can be recognized automatically; for these the start button is
     * enabled without choosing a type.
     */
    private var recognizedIssuingCountries: List<String> = ArrayList()

    private var availableDocumentTypes: MutableList<DocumentType> = mutableListOf()

    /**
     * Display names in picker order; passed to CountrySelectionActivity.
     */
    private val translatedCountries = ArrayList<String>()
    /**
     * Maps each display name to its country code. Because names are the keys, two codes with the
     * same translated name keep only the later one.
     */
    private val translatedCorrespondences = HashMap<String, String>()

    private var documentStageConfig = DocumentStageConfig()

    private val errorDialog = DialogManager(this)

    /**
     * Linear reverse lookup returning the first key whose value equals the argument, or null if
     * none does; for example {"Spain" to "ESP"} with "ESP" gives "Spain".
     */
    private fun <K, V> Map<K, V>.findKeyByValue(value: V): K? {
        forEach { (mapKey, mapValue) ->
            if (value == mapValue) {
                return mapKey
            }
        }
        return null
    }

    /**
     * Shows the progress bar while fetching the "country" hierarchy. A failure other than a
     * general error shows a dialog whose retry button calls this method again.
     */
    private fun loadCountries() {
        progressBar.visibility = View.VISIBLE

        onboardingClient.fetchHierarchy("country") { response ->
            when (response) {
                is OnboardingClient.OnboardingResponse.Success -> {
                    processHierarchy(response)
                    updateDocumentTypes()
                }
                is OnboardingClient.OnboardingResponse.Failure -> {
                    // A general error ends this screen with an error result
                    if(response.error is OnboardingError.GeneralError) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("onboardingError", OnboardingError.GeneralError())
                        setResult(ResultCodes.error, returnIntent)
                        finish()
                        // Leaves the callback so no dialog is shown on a finishing activity.
                        return@fetchHierarchy
                    }

                    progressBar.visibility = View.INVISIBLE

                    errorDialog
                        .create()
                        ?.setTitle(getString(R.string.onboarding_error_title_technical))
                        ?.setMessage(getString(R.string.onboarding_error_subtitle_technical))
                        ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                            loadCountries()
                        }
                        ?.show()
                }
            }
        }
    }

    /**
     * Reads the country's "document_types" array and checks whether it shares any type with
     * allowedTypes; for example, allowed [A] and supported [B, A] returns true. Country codes come
     * from the hierarchy's own keys, so the lookup finds an entry.
     */
    private fun isCountryAllowed(aliceCode: String): Boolean {
        // If there are no restrictions, all countries are allowed
        if (allowedTypes.isEmpty()) return true

        val documentTypesJSON = supportedDocumentTypesPerCountry.getJSONObject(aliceCode).getJSONArray("document_types")
        val supportedDocumentTypes = MutableList(documentTypesJSON.length()) { index ->
            DocumentType.fromString(documentTypesJSON.getString(index))
        }

        // The country is allowed if it has at least one document type allowed
        return allowedTypes.any { documentType -> supportedDocumentTypes.contains(documentType) }
    }

    /**
     * Updates selectedCountry itself, not just the label, so after the first call "SELECT" no
     * longer appears in it. The label is the display name mapped to that code, or null when the
     * code is not among the allowed countries.
     */
    private fun updateSelectedCountryText() {
        // Without a preselected country, fall back to the locale country
        if (selectedCountry.equals("SELECT")) {
            selectedCountry = localeCountry
        }
        selectedCountryTextView!!.text = translatedCorrespondences.findKeyByValue(selectedCountry)
    }

    // Process the hierarchy of the client to filter out the countries and document types that are not allowed
    private fun processHierarchy(response: OnboardingClient.OnboardingResponse.Success) {
        // The "hierarchy" object maps each country code to an object with a "document_types"
        // array, plus one "correspondences" entry.
        supportedDocumentTypesPerCountry = JSONObject(response.response.body).getJSONObject("hierarchy")

        val correspondencesJSON = supportedDocumentTypesPerCountry.getJSONObject("correspondences")
        // The helper receives the correspondences before the getCountryName calls below.
        CountryCodeHelper.setCorrespondences(correspondencesJSON)

        // We no longer need the correspondences from now on
        supportedDocumentTypesPerCountry.remove("correspondences")

        // Removing "correspondences" above keeps this loop to country codes only.
        for (aliceCode in supportedDocumentTypesPerCountry.keys()) {
            if (isCountryAllowed(aliceCode)) {
                val countryName = CountryCodeHelper.getCountryName(aliceCode, this)
                translatedCorrespondences[countryName] = aliceCode
            }
        }

        // Sorted names are followed by the select text, which is removed first so it cannot appear
        // twice and is then put at index 0.
        translatedCountries.addAll(translatedCorrespondences.keys)

        translatedCountries.sort()

        // Insert on top where it belongs
        translatedCountries.remove(getString(R.string.country_filter_select_text))
        translatedCountries.add(0, getString(R.string.country_filter_select_text)) // Add top as selected

        // Select on top current locale country
        localeCountry = Locale.getDefault().isO3Country
        val localeCountryName = CountryCodeHelper.getCountryName(localeCountry, this)

        // If the locale country is offered, it moves ahead of the select text; for example, a
        // locale name "Spain" yields ["Spain", select text, "Austria", …].
        if(translatedCountries.contains(localeCountryName)) {
            translatedCountries.remove(localeCountryName)
            translatedCountries.add(0, localeCountryName)
        }

        updateSelectedCountryText()

        // Make sure to receive the click event
        countryPickerView!!.setOnClickListener {
            openCountrySelector(it)
        }

        // Issuing countries supported by document recognition
        val issuingCountriesJSON = JSONObject(response.response.body).getJSONObject("document_recognition").getJSONArray("issuing_countries")
        recognizedIssuingCountries = MutableList(issuingCountriesJSON.length()) { issuingCountriesJSON.getString(it) }
    }

    /**
     * Request code 4 is matched in onActivityResult; the view argument is unused.
     */
    private fun openCountrySelector(it: View) {
        eventDispatcher?.dispatch(DocCountrySearched())

        val intent = Intent(this, CountrySelectionActivity::class.java)
        intent.putExtra("availableTranslatedCountries", translatedCountries)
        intent.putExtra("availableTranslatedCorrespondences", translatedCorrespondences)
        startActivityForResult(intent, 4)
    }

    /**
     * Rebuilds the type list, the adapter and the start button state from selectedCountry; called
     * after the hierarchy loads and after every activity result.
     */
    private fun updateDocumentTypes() {
        progressBar.visibility = View.INVISIBLE
        issuingCountryTextView.visibility = View.VISIBLE

        availableDocumentTypes.clear()

        updateSelectedCountryText()

        // A selectedCountry with no entry in the hierarchy, for example a locale country the client
        // does not support, has no document types.
        val documentTypesJSON = supportedDocumentTypesPerCountry.optJSONObject(selectedCountry)?.getJSONArray("document_types") ?: JSONArray()
        // For a country whose code is missing from the hierarchy, the empty JSONArray fallback
        // yields an empty list.
        availableDocumentTypes = MutableList(documentTypesJSON.length()) { index ->
            DocumentType.fromString(documentTypesJSON.getString(index))
        }

        // Filter out document types that are not allowed
        if (allowedTypes.size != 0) {
            availableDocumentTypes.retainAll(allowedTypes)
        }

        // Indicate that this document type is not recognized and should be manually selected by the user
        documentTypesAdapter = DocumentTypesAdapter(availableDocumentTypes, this, !recognizedIssuingCountries.contains(selectedCountry)) { position ->
            selectedDocumentType = availableDocumentTypes[position]

            eventDispatcher?.dispatch(DocTypeSelected(selectedDocumentType!!.description()))

            startButton.isEnabled = true

            // Notify the other items in the adapter that it has been deselected
            for (i in documentTypesAdapter.itemCount - 1 downTo 0) {
                if (i != position) {
                    documentTypesAdapter.notifyItemChanged(i)
                }
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.lv_document_types).apply {
            layoutManager = viewManager
            adapter = documentTypesAdapter
        }

        documentTypesRecyclerView = recyclerView

        // Recognized countries can start with no type chosen, which leads to the any-document
        // capture. Otherwise start stays disabled until a type is clicked, unless exactly one type
        // exists, which is then preselected.
        if (recognizedIssuingCountries.contains(selectedCountry)) {
            allowedDocumentsTextView.text = getString(R.string.acceptedDocuments)
            startButton.isEnabled = true
        } else {
            allowedDocumentsTextView.text = getString(R.string.manualDocumentSelection)
            startButton.isEnabled = false

            // There is only one document type available
            if (availableDocumentTypes.size == 1) {
                selectedDocumentType = availableDocumentTypes[0]
                startButton.isEnabled = true
            } else {
                startButton.isEnabled = false
            }
        }
    }

    /**
     * Selection and button are reset first; updateDocumentTypes may enable the button again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        selectedDocumentType = null
        startButton.isEnabled = false

        // If the selection activity for the country closes
        if (requestCode == 4) {
            // On cancel the previous country is kept, but the types are still redrawn.
            if (resultCode == Activity.RESULT_OK) {
                val issuingCountry = data?.getStringExtra("issuingCountry")

                // A RESULT_OK without an "issuingCountry" extra throws here.
                selectedCountry = issuingCountry!!

                eventDispatcher?.dispatch(DocCountrySelected(selectedCountry))
            }
            updateDocumentTypes()
        }
        else {
            // If the child activity closes with anything other than cancelled, close this one too
            if (resultCode != Activity.RESULT_CANCELED) {
                // The caller receives the child's result code and data.
                setResult(resultCode, data)
                finish()
            }
            updateDocumentTypes()
        }
    }

    /**
     * Finishes without setResult, so the caller gets Android's default RESULT_CANCELED.
     */
    override fun onBackPressed() {
        eventDispatcher?.dispatch(BackPressed(EventScreen.DOC_RECOGNITION_SELECTOR.string))
        finish()
    }

    /**
     * The "client", "documentStageConfig" and "selectedCountry" extras are required, and their !!
     * throws if any is missing. The progress bar and layout manager are bound before
     * loadCountries, whose callbacks use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selection)

        Analytics.setCurrentScreen(EventScreen.DOC_RECOGNITION_SELECTOR)

        allowedTypes = intent.getSerializableExtra("allowedTypes") as ArrayList<DocumentType>
        onboardingClient = intent.getParcelableExtra("client")!!

        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)

        documentStageConfig = intent.getParcelableExtra("documentStageConfig")!!
        selectedCountry = intent.getStringExtra("selectedCountry")!!
        askForPermission = intent.getBooleanExtra("askForPermission", false)

        // The provider is initialized from the client's events config before the dispatcher is
        // read from it.
        EventDispatcherProvider.init(EventDispatcherFactory.create(onboardingClient.eventsConfig(), EventSource.alice))
        eventDispatcher = EventDispatcherProvider.get()
        progressBar = findViewById(R.id.progress_bar)
        issuingCountryTextView = findViewById(R.id.doc_country_selection_issuing_country)
        allowedDocumentsTextView = findViewById(R.id.doc_country_selection_country_allowed_documents)
        startButton = findViewById(R.id.button_start_doc_capture)
        startButton.isEnabled = false

        viewManager = LinearLayoutManager(this)
        selectedCountryTextView = findViewById(R.id.issuingCountryV)


        loadCountries()

        countryPickerView = findViewById(R.id.selectCountry)
        val countryArrow: ImageView = findViewById(R.id.country_arrow)

        // Let the user pick the country only if none was preselected
        if (selectedCountry == "SELECT") {
            countryPickerView?.isEnabled = true

            // Show right arrow to indicate it could be tapped
            countryArrow.visibility = View.VISIBLE
        } else {
            countryPickerView?.isEnabled = false

            // Hide right arrow to indicate it cannot be tapped
            countryArrow.visibility = View.INVISIBLE
        }
    }

    /**
     * Runs on every start, including returns from child activities, so the screen event may be
     * sent more than once.
     */
    override fun onStart() {
        super.onStart()

        eventDispatcher?.dispatch(DocRecognitionSelector())
    }

    /**
     * Called from the layout. Both branches use request code 2, so their results are forwarded by
     * onActivityResult.
     */
    fun onStartClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        eventDispatcher?.dispatch(DocReadStarted())

        // Specific document type
        val documentType = selectedDocumentType
        if (documentType != null) {
            // Launch a single document stage
            val intermediateDocumentStageActivityIntent = Intent(this, IntermediateDocumentStageActivity::class.java)
            intermediateDocumentStageActivityIntent.putExtra("typeStage", StageTypes.ANY_DOCUMENT.toString())
            intermediateDocumentStageActivityIntent.putExtra("client", onboardingClient)
            intermediateDocumentStageActivityIntent.putExtra("clientConfig", Gson().toJson(clientConfig))
            // The chosen country is used as both the issuing and the document country.
            intermediateDocumentStageActivityIntent.putExtra("documentConfig", DocumentConfig(documentType, issuingCountry = selectedCountry, documentCountry = selectedCountry))
            intermediateDocumentStageActivityIntent.putExtra("documentStageConfig", documentStageConfig)
            intermediateDocumentStageActivityIntent.putExtra("askForPermission", askForPermission)
            startActivityForResult(intermediateDocumentStageActivityIntent, 2)
        } else { // No document type selected: capture any of the allowed document types
            val anyDocumentCaptureActivityIntent = Intent(this, AnyDocumentCaptureActivity::class.java)
            anyDocumentCaptureActivityIntent.putExtra("client", onboardingClient)
            anyDocumentCaptureActivityIntent.putExtra("clientConfig", Gson().toJson(clientConfig))
            anyDocumentCaptureActivityIntent.putExtra("issuingCountry", selectedCountry)
            anyDocumentCaptureActivityIntent.putExtra("documentStageConfig", documentStageConfig)
            anyDocumentCaptureActivityIntent.putExtra("askForPermission", askForPermission)
            // Passes the type restriction on, so the capture screen works with the same allowed
            // types.
            anyDocumentCaptureActivityIntent.putExtra("allowedTypes", allowedTypes)
            startActivityForResult(anyDocumentCaptureActivityIntent, 2)
        }
    }
}
