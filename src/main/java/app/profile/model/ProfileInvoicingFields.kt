/*
 * Holds a profile's invoicing address as plain non-null strings with no validation.
 */
package app.profile.model

internal data class ProfileInvoicingFields(
    val streetName: String,
    val postalCode: String,
    val city: String,
    val buildingFloor: String
)
