/*
 * Checks how the native-backed helpers behave without their library: no path is reported missing,
 * and bundle processing throws UnsatisfiedLinkError.
 */
package com.lordabex.onboarding.utils

import org.junit.Assert.assertFalse
import org.junit.Test

class NativeChecksTest {
    @Test
    fun withoutTheNativeLibraryNoPathIsReportedMissing() {
        assertFalse(VirtualEnvCheck().pathDoesNotExist("/data/missing"))
    }

    @Test(expected = UnsatisfiedLinkError::class)
    fun bundleProcessingNeedsTheNativeLibrary() {
        BundleManager().process("payload")
    }
}
