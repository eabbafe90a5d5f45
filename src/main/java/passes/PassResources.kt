/*
 * Groups the resource ids used by the pass screens: a description text colour, selected and
 * unselected backgrounds for cards and titles, and the header strings.
 */
package passes

import seat.code.emobility.R

object PassColors {
    val descriptionText = R.color.pass_description
}

object PassDrawables {
    val selectedCardBackground = R.drawable.pass_card_selected
    val selectedTitleBackground = R.drawable.pass_title_selected
    val cardBackground = R.drawable.pass_card
    val titleBackground = R.drawable.pass_title
}

object PassStrings {
    val headerTitle = R.string.pass_header_title
    val headerSubtitle = R.string.pass_header_subtitle
}
