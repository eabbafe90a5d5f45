package analytics

/** The onboarding SDK's screens, as named in its events. */
enum class EventScreen(val string: String) {
    STEP_SELECTOR("StepSelector"),
    DOC_COUNTRY_SELECTOR("DocCountrySelector"),
    DOC_RECOGNITION_SELECTOR("DocRecognitionSelector"),
    DOC_SIDE_SELECTOR("DocSideSelector"),
    OTD_CAMERA_CAPTURE("OtdCameraCapture"),
    SELFIE_CHALLENGE_CAPTURE("SelfieChallengeCapture"),
    DOC_RECOGNITION_CAPTURE("DocRecognitionCapture"),
    SELFIE_CAPTURE("SelfieCapture")
}
