package detector

/** What a detector found in one frame. */
interface DetectorResult {
    fun isDetected(): Boolean
}
