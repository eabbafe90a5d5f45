package stages

/** A stage of an onboarding flow, named as its events and the backend name it. */
enum class DocumentType(val string: String) {
    SELFIE("selfie"),
    SELFIE_WITH_CHALLENGE("selfie_with_challenge"),
    PASSPORT("passport"),
    ID_CARD("idcard"),
    DRIVER_LICENSE("driverlicense"),
    RESIDENCE_PERMIT("residencepermit"),
    HEALTH_INSURANCE_CARD("healthinsurancecard"),
    OTHER_TRUSTED_DOCUMENT("other_trusted_document"),
    ANY_DOCUMENT("any_document")
}

typealias StageTypes = DocumentType

enum class StageStatus(val string: String) {
    DONE("done"),
    BLOCKED("blocked"),
    TO_DO("to_do")
}
