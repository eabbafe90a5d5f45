/*
 * Shows a searchable list of countries that the launching intent supplies, and returns the chosen
 * one to the caller. onCreate reads both required extras, builds the adapter in setupRecyclerView,
 * and connects the search view to filterCountries, which gives the adapter either the full list or
 * the fuzzy matches. returnSelectedCountry hides the keyboard, sets RESULT_OK with the country and
 * finishes. A back press sends a BackPressed event and finishes without setting a result, so the
 * caller gets Android's default RESULT_CANCELED.
 */
package com.lordabex.onboarding.ui.view.country

import analytics.Analytics
import analytics.EventScreen
import resources.R
import events.EventDispatcher
import events.EventDispatcherProvider
import me.xdrop.fuzzywuzzy.FuzzySearch
import adapter.CountryAdapter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordabex.onboarding.events.new_.common.action.BackPressed

internal class CountrySelectionActivity : AppCompatActivity() {

    val viewCache = mutableMapOf<Int, View?>()

    // Views
    private lateinit var recyclerViewCountries: RecyclerView
    private lateinit var countrySearchView: SearchView

    // Adapter data
    private var availableCountries = ArrayList<String>()
    private var translatedCorrespondences = HashMap<String, String>()

    /**
     * When the provider returns null, a back press sends no event but still closes the screen.
     */
    private val eventTracker: EventDispatcher? = EventDispatcherProvider.get()

    private lateinit var viewManagerCountries: LinearLayoutManager
    private lateinit var countryViewAdapter: CountryAdapter

    /**
     * Filters the country list by similarity to the given text; a blank filter shows every country
     */
    private fun filterCountries(filter: String) {
        // A blank filter hands the adapter the availableCountries list object itself, not a copy,
        // so clearing the query restores the original order.
        val filteredCountryList = if (filter.isBlank()) {
            availableCountries
        } else {
            // The results come back sorted by similarity score, highest first, and names scoring
            // below the 60 cutoff are dropped, so a typo such as "Frnace" can still match
            // "France".
            val filterResult = FuzzySearch.extractSorted(
                filter,
                availableCountries,
                MIN_SIMILARITY_PERCENT_FOR_FILTER
            )
            // Only the matched names are kept, copied into a new list in score order.
            ArrayList(filterResult.map { it.string!! })
        }

        countryViewAdapter.updateCountries(filteredCountryList)
    }

    /** Find out if keyboard is shown and close it if that so */
    private fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only while the input method is accepting text, and currentFocus
        // must not be null at that point, or the !! throws.
        if (inputMethodManager.isAcceptingText) {
            inputMethodManager.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        }
    }

    //
    // Setup recycler view method
    //
    @SuppressLint("NotifyDataSetChanged")
    private fun setupRecyclerView() {

        // Specify the viewAdapter
        countryViewAdapter =
            CountryAdapter(
                this,
                availableCountries,
                translatedCorrespondences
            )

        // Get recycler view and define best settings
        val view =
            findViewById<RecyclerView>(R.id.recycler_view_countries)
        view.apply {
            setHasFixedSize(false)
            // viewManagerCountries must already be assigned, which onCreate does before it calls
            // this method.
            layoutManager = viewManagerCountries
            adapter = countryViewAdapter
        }

        recyclerViewCountries = view
        recyclerViewCountries.addItemDecoration(
            DividerItemDecoration(
                recyclerViewCountries.context,
                DividerItemDecoration.VERTICAL
            )
        )

        // View should be refreshed
        countryViewAdapter.notifyDataSetChanged()
    }

    // Return the selected country to the caller
    fun returnSelectedCountry(countrySelected: String) {
        hideKeyboard()
        // The caller reads the picked country from the "issuingCountry" key.
        val resultIntent = Intent().putExtra("issuingCountry", countrySelected)
        setResult(RESULT_OK, resultIntent)
        this.finish()
    }

    override fun onBackPressed() {
        eventTracker?.dispatch(
            BackPressed(
                screen = EventScreen.DOC_COUNTRY_SELECTOR.string
            )
        )
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_country_selection)

        Analytics.setCurrentScreen(EventScreen.DOC_COUNTRY_SELECTOR)

        viewManagerCountries = LinearLayoutManager(this)

        // Get available countries from the intent
        // Both extras are required: each `!!` throws if the caller omits the key, so the launching
        // intent must always carry the country list and the correspondence map.
        availableCountries =
            intent.getStringArrayListExtra("availableTranslatedCountries")!!
        // This is an unchecked cast, so a Serializable extra that is not a HashMap throws a
        // ClassCastException here.
        translatedCorrespondences =
            intent.getSerializableExtra("availableTranslatedCorrespondences")!! as HashMap<String, String>

        setupRecyclerView()

        // Search view configuration
        countrySearchView = findViewById(R.id.country_search_view)
        countrySearchView.queryHint = this.getString(android.R.string.search_go)
        countrySearchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    filterCountries(
                        newText.toString()
                    ) // trigger searching operation
                    // Returning false keeps the SearchView's default handling, while filtering
                    // runs on every keystroke.
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting does nothing more, because the list is already filtered as the
                    // text changes.
                    return false
                }
            }
        )
    }

    private companion object {
        /**
         * The threshold is on FuzzySearch's 0 to 100 similarity scale.
         */
        @JvmField
        val MIN_SIMILARITY_PERCENT_FOR_FILTER = 60
    }
}
