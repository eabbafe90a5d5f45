package com.lordabex.onboarding.utils

class BundleManager {

    /**
     * Throws UnsatisfiedLinkError if native-lib failed to load, because the load error is
     * swallowed below.
     */
    fun process(input: String): String {
        return o(input)
    }

    external fun o(bytes: String): String

    companion object {
        init {
            try {
                System.loadLibrary("native-lib")
            }
            catch (e: UnsatisfiedLinkError) {
                // Native library unavailable; calls to the native method will fail
            }
        }
    }
}
