/*
 * Shows document types as text rows, labelled through the companion's map of string resources, and
 * keeps one highlighted index in selected. When manualSelection is on, a tap updates that index,
 * rebinds that row and passes the position to onClick.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import model.DocumentType

/**
 * The document types of a country. With manual selection a tap selects one (highlighted) and is handed
 * on; otherwise the list only shows them.
 */
class DocumentTypesAdapter(
    private val types: MutableList<DocumentType>,
    private val context: Context,
    private val manualSelection: Boolean,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<DocumentTypesAdapter.Row>() {
    /**
     * -1 means no row is highlighted, since no adapter position equals it.
     */
    private var selected = -1

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(context).inflate(R.layout.item_text, parent, false) as TextView)

    override fun getItemCount() = types.size

    override fun onBindViewHolder(holder: Row, position: Int) {
        // getValue throws for a type missing from names, so every DocumentType shown needs an
        // entry.
        holder.text.setText(names.getValue(types[position]))
        // Rows are recycled, so every bind resets the background rather than setting it only on
        // the selected row.
        holder.text.setBackgroundColor(if (position == selected) context.getColor(R.color.onboarding_selected) else Color.TRANSPARENT)
        holder.text.setOnClickListener {
            if (!manualSelection) return@setOnClickListener
            // Read when tapped rather than taken from the bound position, so it gives the row's
            // place at that moment.
            selected = holder.bindingAdapterPosition
            notifyItemChanged(selected)
            onClick(selected)
        }
    }

    companion object {
        private val names = mapOf(
            DocumentType.PASSPORT to R.string.onboarding_stage_passport,
            DocumentType.IDCARD to R.string.onboarding_stage_id_card,
            DocumentType.DRIVERLICENSE to R.string.onboarding_stage_driver_license,
            DocumentType.RESIDENCEPERMIT to R.string.onboarding_stage_residence_permit,
            DocumentType.HEALTHINSURANCECARD to R.string.onboarding_stage_health_insurance_card,
        )
    }
}
