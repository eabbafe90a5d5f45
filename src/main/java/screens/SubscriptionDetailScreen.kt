/*
 * Loads one subscription through the view model whenever the id changes, then shows its state. A
 * null state shows a loading text, and a state with no subscription shows a generic error.
 * Otherwise the screen shows the name, description and formatted price. After those comes a
 * subscribed label or a subscribe button that opens the basket deep link for this id.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import content.SubscriptionsContent.formatPrice
import navigation.NavCommand
import navigation.navigate
import seat.code.emobility.R
import viewmodels.SubscriptionDetailViewModel

/** One subscription, and subscribing to it through the basket. */
@Composable
fun SubscriptionDetailScreen(viewModel: SubscriptionDetailViewModel, subscriptionId: String) {
    val context = LocalContext.current
    // Keyed on the id, so a new id triggers a new load; recomposition alone does not.
    LaunchedEffect(subscriptionId) { viewModel.load(subscriptionId) }
    val state by viewModel.state.collectAsState()
    Column(Modifier.padding(16.dp)) {
        // This is null both before loading and when the loaded state holds no subscription; the
        // first branch below tells the two apart.
        val subscription = state?.getOrNull()
        when {
            state == null -> Text(stringResource(R.string.credits_loading))
            subscription == null -> Text(stringResource(R.string.errorGenericTitle))
            else -> {
                Text(subscription.name)
                Text(subscription.description)
                Text(subscription.formatPrice())
                // The basket link carries the id as a query, so id 42 gives
                // "<base>/basket?basketSubscriptionId=42".
                if (subscription.subscribed) Text(stringResource(R.string.subscriptions_subscribed))
                else Button(onClick = {
                    navigate(context) { base -> NavCommand("$base/basket?basketSubscriptionId=$subscriptionId") }
                }) { Text(stringResource(R.string.subscriptions_subscribe)) }
            }
        }
    }
}
