package com.lordabex.onboarding.utils

class VirtualEnvCheck {

    /**
     * Returns true only when the native check returns -1. Any other result, or a missing native
     * library, gives false.
     */
    fun pathDoesNotExist(absolute_path: String): Boolean {
        var pathDoesNotExist = false

        try {
            val res = isPathReallyExist(absolute_path)
            pathDoesNotExist = res == -1
        }
        catch (e: UnsatisfiedLinkError) {
            // Native library unavailable; report the path as existing
        }

        return pathDoesNotExist
    }

    external fun isPathReallyExist(path: String): Int

    companion object {
        init {
            try {
                System.loadLibrary("native-lib")
            }
            catch (e: UnsatisfiedLinkError) {
                // Native library unavailable; handled where the native method is called
            }
        }
    }
}
