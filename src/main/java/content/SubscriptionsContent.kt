/*
 * A Compose screen that loads the subscription list from SubscriptionsApi on the IO dispatcher. It
 * shows a loading line, an error line, or one tappable entry per subscription. The load result
 * lives in produceState, which starts at null, so null means still loading. The API comes from the
 * application's Kodein container rather than from parameters. Tapping an entry builds a NavCommand
 * from the base route that navigate supplies plus the subscription's id.
 */
package content

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import navigation.NavCommand
import navigation.navigate
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.subscriptions.SubscriptionApiModel
import seat.code.emobility.api.subscriptions.SubscriptionsApi
import java.util.Locale

/** The subscriptions on offer; tapping one opens its detail. */
object SubscriptionsContent {
    val screen: @Composable () -> Unit = {
        val context = LocalContext.current
        val subscriptions = produceState<Result<List<SubscriptionApiModel>>?>(null) {
            val api = EmobilityApplication.instance.di.direct.instance<SubscriptionsApi>()
            // runCatching turns a thrown call, an I/O failure or a null body (through !!) into a
            // Failure, so the error text shows instead of a crash.
            value = withContext(Dispatchers.IO) { runCatching { api.getSubscriptions().execute().body()!! } }
        }.value
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.subscriptions_title))
            when {
                subscriptions == null -> Text(stringResource(R.string.credits_loading))
                subscriptions.isFailure -> Text(stringResource(R.string.errorGenericTitle))
                else -> subscriptions.getOrThrow().forEach { subscription ->
                    Column(Modifier.clickable {
                        navigate(context) { base -> NavCommand("$base/subscription?subscriptionId=${subscription.id}") }
                    }.padding(vertical = 8.dp)) {
                        Text(subscription.name)
                        Text(subscription.formatPrice())
                    }
                }
            }
        }
    }

    /** The price per period, e.g. "19.90 EUR / P1M". */
    fun SubscriptionApiModel.formatPrice() = String.format(Locale.US, "%.2f %s / %s", price, currencyCode, period)
}
