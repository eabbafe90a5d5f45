package preferences

import android.content.Context
import net.openid.appauth.AuthState

/**
 * The signed-in session, kept in SharedPreferences: the single sign-on AuthState (as JSON) and
 * the access token it holds.
 */
class SessionPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun getAuthState(): String? = preferences.getString(AUTH_STATE, null)

    fun setAuthState(value: String?) {
        preferences.edit().putString(AUTH_STATE, value).apply()
    }

    fun getToken(): String? = getAuthState()?.let { AuthState.jsonDeserialize(it).accessToken }

    private companion object {
        const val AUTH_STATE = "authState"
    }
}
