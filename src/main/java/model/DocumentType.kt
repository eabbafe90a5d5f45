package model

/** A document type as the onboarding backend names it ("idcard", ...). */
enum class DocumentType(private val string: String) {
    PASSPORT("passport"),
    IDCARD("idcard"),
    DRIVERLICENSE("driverlicense"),
    RESIDENCEPERMIT("residencepermit"),
    HEALTHINSURANCECARD("healthinsurancecard");

    fun description(): String = string

    fun stringToEventDomain(): String = string

    companion object {
        fun fromString(string: String): DocumentType = entries.first { it.string == string }
    }
}
