/*
 * Binds country names to single text rows and sends a tap back to whichever of two activity types
 * hosts the list. The list can be swapped out whole through updateCountries. The map from names to
 * codes is read when a row is tapped, not when it is bound.
 */
package adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.ui.view.country.CountrySelectionActivity
import com.lordabex.onboarding.ui.view.countrydialog.CountryConfigDialog

/**
 * Country names; a tap on one hands its code (from namesToCodes) to the country screen. The prompt
 * row has no code and does nothing.
 */
class CountryAdapter(
    private val activity: Activity,
    private var countries: ArrayList<String>,
    private val namesToCodes: HashMap<String, String>,
) : RecyclerView.Adapter<CountryAdapter.Row>() {

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    fun updateCountries(countries: ArrayList<String>) {
        this.countries = countries
        /**
         * No diff is computed, so every visible row is rebound.
         */
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(activity).inflate(R.layout.item_text, parent, false) as TextView)

    override fun getItemCount() = countries.size

    override fun onBindViewHolder(holder: Row, position: Int) {
        val name = countries[position]
        holder.text.text = name
        holder.text.setOnClickListener {
            // The lookup runs on each tap, so a change made to the shared map after binding is
            // still seen. A name with no entry ends the click here.
            val code = namesToCodes[name] ?: return@setOnClickListener
            // A host that is neither of these two types gets no callback.
            when (activity) {
                is CountryConfigDialog -> activity.onCountrySelected(code)
                is CountrySelectionActivity -> activity.returnSelectedCountry(code)
            }
        }
    }
}
