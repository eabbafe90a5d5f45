package modules

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import preferences.SessionPreferences
import seat.code.emobility.api.sso.SSOAuth
import seat.code.emobility.api.sso.SSOAuthApi

/**
 * The user's session and single sign-on. AppAuth connects to the environment's backend as it is
 * configured (http or https).
 */
fun sessionModule(context: Context) = DI.Module("sessionModule") {
    bindSingleton { SessionPreferences(context) }
    bindSingleton<SSOAuthApi> {
        val configuration = AppAuthConfiguration.Builder()
            .setConnectionBuilder { uri -> URL(uri.toString()).openConnection() as HttpURLConnection }
            .build()
        SSOAuth(AuthorizationService(context, configuration), instance())
    }
}
