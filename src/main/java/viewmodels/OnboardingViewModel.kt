package viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import client.OnboardingClient
import client.OnboardingClient.OnboardingResponse
import com.lordabex.onboarding.R
import results.OnboardingError

/**
 * Loads the step selector's data: the user status, then the client configuration. Both loaded: the
 * pair (status JSON, configuration JSON). Refused credentials: a finish request. Anything else: a
 * retry request with a title and a message.
 */
class OnboardingViewModel : ViewModel() {
    private val clientConfigResult = MutableLiveData<Pair<String, String>>()
    private val retryRequest = MutableLiveData<Pair<String, String>>()
    private val finishRequest = MutableLiveData<Void?>()
    private var client: OnboardingClient? = null
    private var context: Context? = null

    fun clientConfigResult(): LiveData<Pair<String, String>> = clientConfigResult

    fun retryRequest(): LiveData<Pair<String, String>> = retryRequest

    fun finishRequest(): LiveData<Void?> = finishRequest

    /** The client that the flow's data is loaded with. */
    fun setChallenge(client: OnboardingClient) {
        this.client = client
    }

    fun attach(context: Context) {
        this.context = context.applicationContext
    }

    fun refresh() {
        val client = client ?: return
        client.userStatus { status ->
            val body = loaded(status) ?: return@userStatus
            client.clientConfig { config ->
                loaded(config)?.let { clientConfigResult.value = body to it }
            }
        }
    }

    private fun loaded(response: OnboardingResponse): String? {
        if (response is OnboardingResponse.Success && response.response.code == 200) return response.response.body
        val error = (response as? OnboardingResponse.Failure)?.error
        if (error is OnboardingError.GeneralError) {
            finishRequest.value = null
            return null
        }
        val context = context ?: return null
        retryRequest.value = if (error is OnboardingError.Connection) {
            context.getString(R.string.onboarding_error_title_connection) to context.getString(R.string.onboarding_error_subtitle_connection)
        } else {
            context.getString(R.string.onboarding_error_title_technical) to context.getString(R.string.onboarding_error_subtitle_technical)
        }
        return null
    }
}
