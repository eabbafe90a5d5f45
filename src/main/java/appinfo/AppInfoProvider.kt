/*
 * Reads the app's version name and label from the package manager. The companion builds one on the
 * application instance.
 */
package appinfo

import android.content.Context
import seat.code.emobility.EmobilityApplication

/** The installed app's name and version. */
class AppInfoProvider(private val context: Context) {

    /**
     * versionName can be null, and then an empty string is returned.
     */
    fun appVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    fun appName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    companion object {
        fun instance() = AppInfoProvider(EmobilityApplication.instance)
    }
}
