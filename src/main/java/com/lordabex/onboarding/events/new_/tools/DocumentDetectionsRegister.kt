/*
 * Counts detector results in two counters, adding one per recordDetection call according to
 * isDetected().
 */
package com.lordabex.onboarding.events.new_.tools

import detector.DetectorResult

class DocumentDetectionsRegister {
    /**
     * Both keys start at zero, so the !! lookups in recordDetection never find a missing key.
     */
    private val counts: HashMap<String, Int> = hashMapOf("DOC_DETECTED" to 0, "DOC_NOT_DETECTED" to 0)

    fun recordDetection(documentDetectorResult: DetectorResult) {
        when (documentDetectorResult.isDetected()) {
            true -> counts["DOC_DETECTED"] = counts["DOC_DETECTED"]!! + 1
            false -> counts["DOC_NOT_DETECTED"] = counts["DOC_NOT_DETECTED"]!! + 1
        }
    }

    /**
     * Returns the live map, not a copy, so later recordings show up in it.
     */
    fun getCounts(): HashMap<String, Int> {
        return counts
    }
}
