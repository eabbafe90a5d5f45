/*
 * Stand-in for the onboarding SDK's AI document detector (an on-device ML model that is preloaded when
 * the client has the "ai_document_detector" feature). No model here: preload only records that it ran.
 */
package detector

object AiDocumentDetector {
    var isLoaded = false
        private set

    fun preload() {
        isLoaded = true
    }
}
