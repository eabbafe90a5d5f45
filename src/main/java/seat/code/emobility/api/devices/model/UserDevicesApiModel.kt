/*
 * Models the user-devices JSON:API resource, which describes this app install and its operating
 * system, with Moshi keys matching the property names. The create factory fills it from
 * AppInfoProvider and the platform build info. The empty-string defaults let an instance be built
 * without arguments.
 */
package seat.code.emobility.api.devices.model

import com.squareup.moshi.Json
import android.os.Build
import appinfo.AppInfoProvider
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "user-devices")
data class UserDevicesApiModel(

    @Json(name = "appVersion")
    val appVersion: String = "",

    @Json(name = "osName")
    val osName: String = "",

    @Json(name = "osVersion")
    val osVersion: String = "",

    @Json(name = "appName")
    val appName: String = ""
) : JsonApiResource() {

    companion object {
        private const val ANDROID = "android"

        // Describes the running app installation and the device's OS release.
        fun create(): UserDevicesApiModel {
            // osName is always the fixed android constant, and a null release string becomes empty
            // so the field stays non-null.
            return UserDevicesApiModel(
                appVersion = AppInfoProvider.instance().appVersion(),
                osName = ANDROID,
                osVersion = Build.VERSION.RELEASE ?: "",
                appName = AppInfoProvider.instance().appName()
            )
        }
    }
}
