/*
 * Lets the user choose the issuing country for one document type and returns it to the caller as
 * the activity result. onCreate reads the client and document type from the launch intent and
 * starts loadSupportedDocuments, which parses the per-type country lists from the response, builds
 * the display list and attaches the adapter, or else shows a retry button or finishes with an
 * error result. Typing in the search field refilters the shared countryNames list through fuzzy
 * matching. onCountrySelected stores a choice and shows the continue button, and onContinueButton
 * returns that choice with RESULT_OK.
 */
package com.lordabex.onboarding.ui.view.countrydialog

import results.OnboardingError
import client.OnboardingClient
import client.OnboardingClient.OnboardingResponse
import analytics.Analytics
import analytics.EventScreen
import events.EventDispatcher
import events.EventDispatcherProvider
import me.xdrop.fuzzywuzzy.FuzzySearch
import res.R
import stages.DocumentType
import adapter.CountryAdapter
import utils.ButtonStyler
import utils.CountryCodeHelper
import utils.FontStyle
import utils.ResultCodes

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountryConfirmed
import com.lordabex.onboarding.events.new_.doccountryselector.screen.DocCountrySelector

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal class CountryConfigDialog : AppCompatActivity() {
  private lateinit var recyclerViewCountries: RecyclerView
  private lateinit var countryViewAdapter: CountryAdapter
  private lateinit var viewManagerCountries: LinearLayoutManager
  private lateinit var listOfCountries: String
  private lateinit var listOfCountriesJSONArray: JSONArray
  private lateinit var editText: EditText
  private lateinit var progressBar: ProgressBar
  private lateinit var errorTextView: TextView
  private lateinit var buttonRetry: Button
  private lateinit var jsonOfCorrespondences: JSONObject
  private lateinit var continueButton: Button

  private lateinit var countrySelected: String
  private var typeStage: DocumentType? = null
  private lateinit var onboardingClient: OnboardingClient
  /**
   * Taken from the provider when the activity is constructed; each dispatch uses a safe call, so
   * events are skipped while it is null.
   */
  private var eventDispatcher: EventDispatcher? = EventDispatcherProvider.get()

  private lateinit var listOfAvailableDriveLicenseCountries: JSONArray
  private lateinit var listOfAvailableIdCardCountries: JSONArray
  private lateinit var listOfAvailableResidencePermitCountries: JSONArray
  private lateinit var listOfAvailableHealthInsuranceCardCountries: JSONArray

  /**
   * Display order of country names, filled once by addCountries and handed to the adapter as the
   * same list instance.
   */
  private val countryNames = ArrayList<String>()
  /**
   * Keyed by display name, so if two codes resolve to the same name, only the code added last is
   * kept.
   */
  private val namesToCodes = HashMap<String, String>()

  // Shows every country for a blank query, otherwise the fuzzy search matches
  private fun filterCountries(text: String) {
    // A blank query passes countryNames itself, including its leading entries, rather than a copy.
    val filteredCountries = if (text.isBlank()) {
      countryNames
    } else {
      // Candidates below the score cutoff of 60 are dropped and the rest are ordered best match
      // first, so results lose the select entry and device-first order unless they match.
      ArrayList(FuzzySearch.extractSorted(text, countryNames, 60).map { it.string!! })
    }
    countryViewAdapter.updateCountries(filteredCountries)
  }

  private fun getAvailableCountriesJson(typeStage: DocumentType): String {
    // Any document type other than the four listed falls back to the driver licence list.
    val availableCountries = when (typeStage) {
      DocumentType.ID_CARD -> {
        listOfAvailableIdCardCountries
      }

      DocumentType.DRIVER_LICENSE -> {
        listOfAvailableDriveLicenseCountries
      }

      DocumentType.RESIDENCE_PERMIT -> {
        listOfAvailableResidencePermitCountries
      }

      DocumentType.HEALTH_INSURANCE_CARD -> {
        listOfAvailableHealthInsuranceCardCountries
      }

      else -> {
        listOfAvailableDriveLicenseCountries
      }
    }
    // Returned as JSON text, which the caller parses back into an array.
    return availableCountries.toString()
  }

  private fun loadSupportedDocuments() {
    // The response is expected to hold a hierarchy object with a correspondences object and one
    // object per document type, each with an issuing_countries array; org.json getters throw
    // JSONException when a key is missing.
    onboardingClient.request {
      when (it) {
        is OnboardingResponse.Success -> {
          // A successful call with a code other than 200 gets the same retry UI as a non-general
          // failure.
          if (it.response.code == 200) {
            val response = it.response.message
            jsonOfCorrespondences =
                JSONObject(response)
                    .getJSONObject("hierarchy").getJSONObject("correspondences")
            // Set before addCountries resolves names through the same helper.
            CountryCodeHelper.setCorrespondences(jsonOfCorrespondences)
            listOfAvailableDriveLicenseCountries =
                JSONObject(response)
                    .getJSONObject("hierarchy").getJSONObject("driverlicense")
                    .getJSONArray("issuing_countries")
            listOfAvailableIdCardCountries =
                JSONObject(response).getJSONObject("hierarchy").getJSONObject("idcard")
                    .getJSONArray("issuing_countries")
            listOfAvailableResidencePermitCountries =
                JSONObject(response).getJSONObject("hierarchy").getJSONObject("residencepermit")
                    .getJSONArray("issuing_countries")
            listOfAvailableHealthInsuranceCardCountries =
                JSONObject(response).getJSONObject("hierarchy").getJSONObject("healthinsurancecard")
                    .getJSONArray("issuing_countries")
            // typeStage is always assigned in onCreate before the first request is made.
            listOfCountries = getAvailableCountriesJson(typeStage!!)
            listOfCountriesJSONArray = JSONArray(listOfCountries)
            addCountries(listOfCountriesJSONArray)
            progressBar.visibility = View.INVISIBLE
            editText.visibility = View.VISIBLE
            // The adapter is built only now, after countryNames and namesToCodes are filled.
            setUpCountryList()
          } else {
            progressBar.visibility = View.INVISIBLE
            errorTextView.visibility = View.VISIBLE
            buttonRetry.visibility = View.VISIBLE
          }
        }

        is OnboardingResponse.Failure -> if (it.error is OnboardingError.GeneralError) {
          val returnIntent = Intent()
          returnIntent.putExtra("onboardingError", OnboardingError.GeneralError())
          setResult(ResultCodes.error, returnIntent)
          finish()
        } else {
          progressBar.visibility = View.INVISIBLE
          errorTextView.visibility = View.VISIBLE
          buttonRetry.visibility = View.VISIBLE
        }
      }
    }
  }

  private fun hideKeyboard() {
    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    // Hides the keyboard only while an input method is accepting text, using the focused view's
    // window token.
    if (imm.isAcceptingText) {
      imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  private fun setUpCountryList() {
    countryViewAdapter = CountryAdapter(this, countryNames, namesToCodes)

    recyclerViewCountries = findViewById(R.id.recycler_view_countries)
    recyclerViewCountries.setHasFixedSize(false)
    recyclerViewCountries.layoutManager = viewManagerCountries
    recyclerViewCountries.adapter = countryViewAdapter
    recyclerViewCountries.addItemDecoration(
        DividerItemDecoration(
            recyclerViewCountries.context,
            RecyclerView.VERTICAL
        )
    )

    countryViewAdapter.notifyDataSetChanged()
  }

  /**
   * Example: codes mapping to France and Germany sort to [France, Germany], the select entry is
   * put first giving [Select, France, Germany], and a German device locale then gives [Germany,
   * Select, France].
   */
  private fun addCountries(availableCountries: JSONArray) {
    for (i in 0 until availableCountries.length()) {
      val countryCode: String = availableCountries.getString(i)
      val countryName = CountryCodeHelper.getCountryName(countryCode, this)
      namesToCodes[countryName] = countryCode
    }
    // HashMap keys have no defined order, hence the sort that follows.
    countryNames.addAll(namesToCodes.keys)
    countryNames.sort()

    val select: String = getString(R.string.select_country)

    // Removing first keeps the select entry from appearing twice if a country name equals it; the
    // add happens either way.
    countryNames.remove(select)
    countryNames.add(0, select)

    // The device's own country goes first when it is available
    val deviceCountryCode = Locale.getDefault().isO3Country
    // isO3Country returns an empty string when the default locale has no country.
    if (deviceCountryCode != "") {
      val deviceCountry = CountryCodeHelper.getCountryName(deviceCountryCode, this)
      if (countryNames.contains(deviceCountry)) {
        countryNames.remove(deviceCountry)
        countryNames.add(0, deviceCountry)
      }
    }
  }

  /**
   * Hides the keyboard and keeps the latest choice, so selecting again replaces the earlier one.
   */
  fun onCountrySelected(countrySelected: String) {
    hideKeyboard()
    this.countrySelected = countrySelected
    continueButton.visibility = View.VISIBLE
  }

  /**
   * Finishes without setting a result, so the caller gets the default RESULT_CANCELED.
   */
  override fun onBackPressed() {
    eventDispatcher?.dispatch(BackPressed(EventScreen.DOC_COUNTRY_SELECTOR.string))
    finish()
  }

  /**
   * countrySelected is lateinit and is only assigned by onCountrySelected; the chosen value is
   * returned under "issuingCountry".
   */
  fun onContinueButton(v: View) {
    eventDispatcher?.dispatch(DocCountryConfirmed())
    val returnIntent = Intent()
    returnIntent.putExtra("issuingCountry", countrySelected)
    setResult(RESULT_OK, returnIntent)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.country_config_dialog)
    Analytics.setCurrentScreen(EventScreen.DOC_COUNTRY_SELECTOR)

    // Both extras are required: a missing one throws at the non-null assertion, and an unknown
    // type name makes valueOf throw IllegalArgumentException.
    onboardingClient = intent.getParcelableExtra("onboardingClient")!!
    val typeStageString: String = intent.getStringExtra("typeStage")!!
    typeStage = DocumentType.valueOf(typeStageString)

    continueButton = findViewById(R.id.button_continue)
    progressBar = findViewById(R.id.progress_bar_country_dialog)
    errorTextView = findViewById(R.id.errorTextView)
    buttonRetry = findViewById(R.id.buttonRetry)
    errorTextView.visibility = View.INVISIBLE
    buttonRetry.visibility = View.INVISIBLE
    // The request starts here; the search field stays invisible until a successful response
    // reveals it.
    loadSupportedDocuments()

    ButtonStyler.applyFont(this.continueButton, FontStyle.REGULAR)
    viewManagerCountries = LinearLayoutManager(this)
    editText = findViewById(R.id.edittext)
    editText.visibility = View.INVISIBLE
    editText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int,
      ) {
      }

      override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int,
      ) {
      }

      // Filtering runs after every edit, on the full current text.
      override fun afterTextChanged(s: Editable) {
        filterCountries(s.toString())
      }
    })
  }

  override fun onStart() {
    super.onStart()
    // Sent on every start, so it repeats when the screen returns from the background.
    eventDispatcher?.dispatch(DocCountrySelector())
  }

  /**
   * Restores the loading state and repeats the same request, as after the first failed attempt.
   */
  fun retryGetSupportedDocuments(view: View) {
    progressBar.visibility = View.VISIBLE
    errorTextView.visibility = View.INVISIBLE
    buttonRetry.visibility = View.INVISIBLE
    loadSupportedDocuments()
  }
}
