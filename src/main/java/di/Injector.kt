package di

import android.app.Activity
import android.content.Context

/** Holds the application context that the SDK's helpers (CacheManager) use. */
object Injector {
    var context: Context? = null
        private set

    fun inject(activity: Activity) {
        context = activity.applicationContext
    }
}
