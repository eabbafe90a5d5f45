/*
 * Loads a single subscription on the IO dispatcher and exposes it as a StateFlow of kotlin.Result.
 * The value is null until the first load ends, then the subscription or the caught failure.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import seat.code.emobility.api.subscriptions.SubscriptionApiModel
import seat.code.emobility.api.subscriptions.SubscriptionsApi

/** One subscription, loaded from the backend: null while loading, or the failure. */
class SubscriptionDetailViewModel(private val api: SubscriptionsApi) : ViewModel() {
    private val _state = MutableStateFlow<Result<SubscriptionApiModel>?>(null)
    val state: StateFlow<Result<SubscriptionApiModel>?> = _state

    fun load(subscriptionId: String) {
        viewModelScope.launch {
            // A null body throws at !! inside runCatching and so becomes a failure. A later load
            // keeps the previous result in place until it finishes.
            _state.value = withContext(Dispatchers.IO) { runCatching { api.getSubscription(subscriptionId).execute().body()!! } }
        }
    }
}
