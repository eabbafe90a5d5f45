package steps

/** The selfie steps a user goes through; a selfie upload names its step. */
enum class OnboardingStep(val string: String) {
    ADD_SELFIE("selfie"),
    ADD_SELFIE_WITH_DOC_CHALLENGE("selfie_with_document")
}
