package utils

import di.Injector
import java.io.File

/** The SDK's captures kept in the app's cache folder (cache/onboarding). */
object CacheManager {
    fun clearCache() {
        Injector.context?.let { File(it.cacheDir, "onboarding").deleteRecursively() }
    }
}
