package common

import android.content.Context
import android.os.Build
import appinfo.AppInfoProvider

/** What the app adds to the web pages' user agent: its name and version and the Android release. */
fun appUserAgent(context: Context): String = AppInfoProvider(context).run {
    "${appName().replace(' ', '_')}/${appVersion()} (Android ${Build.VERSION.RELEASE})"
}
