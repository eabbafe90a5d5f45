/*
 * Immutable row data for the pass list. Selection changes through copy, and displayOrder sets the
 * row order.
 */
package pass.list

data class PassPresentationModel(
        val id: String,
        val name: String,
        val price: String,
        val isActive: Boolean,
        val styledTariffDescription: String?,
        val maxTripsInfo: String,
        val availabilityInfo: String,
        val isHighlighted: Boolean,
        val isSelected: Boolean,
        val displayOrder: Int,
        val renewable: Boolean,
)
