/*
 * Shows card ratings in a RecyclerView, followed by one footer row that runs a callback.
 * setRatings replaces the whole list and redraws every row. The item count is always one more than
 * the number of ratings, and the position equal to ratings.size is the footer. Each card row shows
 * a card-type icon, the holder name and the expiry as a two-digit month and year. A footer click
 * is ignored unless more than TICKS_DELTA has passed since the last handled click.
 */
package app.ratings.adapter

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import cards.CardRating
import cards.CardType
import databinding.FooterItemBinding
import databinding.RatingItemBinding
import resources.CardIcons
import resources.Strings

internal class RatingAdapter(
    private val onFooterClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_CARD = 0
        private const val VIEW_TYPE_FOOTER = 1

        // Minimum time between two handled footer clicks, in milliseconds
        private const val TICKS_DELTA = 1000L
    }

    /**
     * The adapter owns this list and copies elements into it, so later changes to the caller's
     * list show up only after setRatings is called again.
     */
    private val ratings = mutableListOf<CardRating>()

    @DrawableRes
    private fun cardIconRes(cardType: CardType) =
        when (cardType) {
            CardType.AMEX -> CardIcons.generic
            CardType.DINERS -> CardIcons.diners
            CardType.JCB -> CardIcons.generic
            CardType.PRIVADA -> CardIcons.generic
            CardType.VISA -> CardIcons.visa
            CardType.MASTERCARD -> CardIcons.mastercard
            CardType.UPI -> CardIcons.generic
            CardType.GENERIC -> CardIcons.generic
            CardType.UNKNOWN -> CardIcons.generic
        }

    private fun formatExpiry(date: Date): String {
        // A new formatter is made on each call and uses the device's current locale.
        val format = SimpleDateFormat("MM/yy", Locale.getDefault())
        return format.format(date)
    }

    fun setRatings(ratings: List<CardRating>) {
        this.ratings.clear()
        this.ratings.addAll(ratings)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // With three ratings, positions 0 to 2 are cards and position 3 is the footer; with an
            // empty list, only the footer appears, at position 0.
            ratings.size -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_CARD
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // These casts depend on onCreateViewHolder building a CardViewHolder only for
            // VIEW_TYPE_CARD.
            VIEW_TYPE_CARD -> (viewHolder as CardViewHolder).bind(ratings[position])
            VIEW_TYPE_FOOTER -> (viewHolder as FooterViewHolder).bindFooter()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than VIEW_TYPE_CARD gets a footer holder.
        return when (viewType) {
            VIEW_TYPE_CARD -> CardViewHolder(
                RatingItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            else -> FooterViewHolder(
                FooterItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }
    }

    /**
     * The extra item is the footer, which is present even when there are no ratings.
     */
    override fun getItemCount() = ratings.size + 1

    inner class CardViewHolder(
        private val binding: RatingItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(card: CardRating) {
            with(binding) {
                cardImage.setImageResource(cardIconRes(card.cardType))
                cardHolderText.text = root.context.getString(Strings.cardHolder, card.holderName)
                cardExpiryText.text = root.context.getString(Strings.cardExpiry, formatExpiry(card.expiryDate))
            }
        }
    }

    inner class FooterViewHolder(
        private val binding: FooterItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bindFooter() {
            // The last click time lives in this listener's closure, so it starts again at zero
            // each time the footer is bound.
            var lastClickTime = 0L
            binding.footerView.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                // Starting from zero lets the first tap through, because elapsedRealtime counts
                // from boot; a second tap 600 ms later gives 600, which is not over 1000, so it is
                // ignored.
                if (now - lastClickTime > TICKS_DELTA) {
                    lastClickTime = SystemClock.elapsedRealtime()
                    onFooterClicked()
                }
            }
        }
    }
}
