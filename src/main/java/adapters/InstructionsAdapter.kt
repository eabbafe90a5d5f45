/*
 * Binds a read-only list of strings to text rows, inflating item_text with the parent's context.
 * The adapter never replaces the list, so the row count follows whatever the caller's list holds.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R

/** The tutorial's tips, one row each. */
class InstructionsAdapter(private val instructions: List<String>) : RecyclerView.Adapter<InstructionsAdapter.Row>() {
    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false) as TextView)

    override fun getItemCount() = instructions.size

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.text.text = instructions[position]
    }
}
