/*
 * Shows passes in a RecyclerView with one fixed header row at position 0, followed by one row per
 * pass in displayOrder order. updatePasses replaces the whole backing list and redraws every row.
 * selectPass builds copies with new selection flags and sends them back through updatePasses, so
 * sorting and refresh happen in one place. getItemViewType picks header or item,
 * onCreateViewHolder inflates the matching binding, and onBindViewHolder shifts the position by
 * one to index passes. Taps on an item pass the pass id to the constructor callback.
 */
package pass.list

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.PassHeaderBinding
import databinding.PassItemBinding
import formatting.formatHtml
import extensions.hide
import extensions.show
import passes.PassColors
import passes.PassDrawables
import passes.PassStrings

class PassListAdapter(
    private val onItemPressed: (passId: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept sorted by displayOrder, and adapter position p maps to passes[p - 1].
     */
    private val passes: MutableList<PassPresentationModel> = mutableListOf()

    fun updatePasses(passes: List<PassPresentationModel>) {
        this.passes.clear()
        // sortedBy is stable, so passes with equal displayOrder keep their input order.
        this.passes.addAll(passes.sortedBy { it.displayOrder })
        // There is no diffing, so every change redraws all rows, including the header.
        notifyDataSetChanged()
    }

    fun selectPass(passId: String) {
        // Each pass whose id matches becomes selected and all others are cleared. An unknown id
        // leaves none selected, and duplicate ids would select several.
        val newData = passes.map { it.copy(isSelected = it.id == passId) }
        updatePasses(newData)
    }

    fun findSelectedPass(): PassPresentationModel? {
        // Returns the first selected pass in display order, or null when none is selected.
        return passes.find { it.isSelected }
    }

    override fun getItemViewType(position: Int) =
        when(isHeaderPosition(position)) {
            true -> VIEW_TYPE_HEADER
            false -> VIEW_TYPE_ITEM
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            VIEW_TYPE_HEADER -> {
                (holder as PassHeaderViewHolder).bind()
            }
            // The header takes position 0, so position 3 reads passes[2].
            VIEW_TYPE_ITEM -> {
                (holder as PassViewHolder).bind(
                    pass = passes[position - 1],
                    onItemPressed = onItemPressed
                )
            }
            else -> {
                throw IllegalStateException("unsupported passes viewholder: $holder")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            VIEW_TYPE_HEADER -> {
                PassHeaderViewHolder(
                        PassHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                )
            }
            VIEW_TYPE_ITEM -> {
                PassViewHolder(
                        PassItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                )
            }
            else -> throw IllegalStateException("unsupported viewType: $viewType")
        }
    }

    private fun isHeaderPosition(position: Int): Boolean = position == 0
    /**
     * Always at least 1, so an empty list still shows the header.
     */
    override fun getItemCount(): Int = 1 + passes.size

    inner class PassViewHolder(private val binding: PassItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
                pass: PassPresentationModel,
                onItemPressed: (passId: String) -> Unit
        ) {
            bindClick(pass)
            bindSelection(pass)
            bindHighlight(pass)
            bindDetails(pass)
            bindRenewable(pass)
        }

        private fun bindClick(pass: PassPresentationModel) {
            // Ignores repeated taps within one second
            binding.root.setOnClickListener(object : View.OnClickListener {
                // Each bind sets a new listener, so this timestamp starts again at 0 whenever the
                // holder is rebound. For example, a tap at 5000 ms is accepted, one at 5800 ms is
                // ignored (800 is not over 1000), and one at 6100 ms is accepted.
                private var lastClickTime: Long = 0
                override fun onClick(v: View) {
                    if (SystemClock.elapsedRealtime() - lastClickTime > 1000){
                        lastClickTime = SystemClock.elapsedRealtime()
                        onItemPressed(pass.id)
                    }
                }
            })
        }

        /**
         * Each bind step sets both states because holders are recycled, so a skipped branch would
         * keep a previous pass's look.
         */
        private fun bindSelection(pass: PassPresentationModel) {
            if (pass.isSelected) {
                // getDrawable is called with a null theme, so the drawables are not themed.
                binding.card.background = binding.root.resources.getDrawable(PassDrawables.selectedCardBackground, null)
                binding.promotedTitle.background = binding.root.resources.getDrawable(PassDrawables.selectedTitleBackground, null)
            } else {
                binding.card.background = binding.root.resources.getDrawable(PassDrawables.cardBackground, null)
                binding.promotedTitle.background = binding.root.resources.getDrawable(PassDrawables.titleBackground, null)
            }
        }

        private fun bindHighlight(pass: PassPresentationModel) {
            when(pass.isHighlighted) {
                true -> binding.promotedTitle.show()
                false -> binding.promotedTitle.hide()
            }
        }

        private fun bindDetails(pass: PassPresentationModel) {
            binding.passName.text = pass.name
            binding.price.text = pass.price
            // Joins trips and availability text with a single space.
            binding.tripsInfo.text = "${pass.maxTripsInfo} ${pass.availabilityInfo}"
            // The description view shows only when styled text exists. That text is rendered
            // through formatHtml with the description colour.
            if (pass.styledTariffDescription == null) {
                binding.passDescription.hide()
            } else {
                binding.passDescription.show()
                binding.passDescription.text = pass.styledTariffDescription.formatHtml(
                        res = binding.root.context.resources,
                        descriptionColor = PassColors.descriptionText
                )
            }
        }

        private fun bindRenewable(pass: PassPresentationModel) {
            if (pass.renewable) {
                binding.renewableChip.show()
            } else {
                binding.renewableChip.hide()
            }
        }
    }

    inner class PassHeaderViewHolder(private val binding: PassHeaderBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind() {
            // The header content is fixed and does not depend on the passes.
            binding.title.text = binding.root.context.resources.getString(PassStrings.headerTitle)
            binding.subtitle.text = binding.root.context.resources.getString(PassStrings.headerSubtitle)
        }
    }

    companion object {
        /**
         * These are the only two view types, and any other value makes onCreateViewHolder throw.
         */
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
    }
}
