/*
 * Shows the customer's unpaid orders from OrderApi in a scrolling Compose column. Each load runs
 * in a LaunchedEffect keyed on an attempt counter, so bumping the counter reloads the list. The
 * error's retry button and a successful payment retry both bump it. orders stays null until the
 * first load succeeds, and until then only the title shows. An error replaces the whole list with
 * its code and a retry button. Each order shows its name, price and date, plus a button that
 * retries its payment.
 */
package pendingpaymentscontent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import common.error.ApiException
import formatting.DateFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.order.OrderApi
import seat.code.emobility.api.order.model.OrderApiModel

/**
 * The customer's unpaid orders. Retrying the payment of one charges it and reloads the list, so a
 * paid order leaves it; a failed load or payment shows the error with a retry that reloads.
 */
val PendingPaymentsOrdersHost: @Composable () -> Unit = { PendingPaymentsOrdersScreen() }

@Composable
private fun PendingPaymentsOrdersScreen() {
    // Resolved from the app's container once and remembered, so recomposition does not look it up
    // again.
    val api = remember { EmobilityApplication.instance.di.direct.instance<OrderApi>() }
    val scope = rememberCoroutineScope()
    // null means not yet loaded, which differs from an empty list: only an empty list shows the
    // empty text.
    var orders by remember { mutableStateOf<List<OrderApiModel>?>(null) }
    // Each increment restarts the effect below; the number itself carries no other meaning.
    var attempt by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<ApiException?>(null) }

    // Runs on first composition and again whenever attempt changes; a run still in progress is
    // cancelled when the key changes.
    LaunchedEffect(attempt) {
        try {
            orders = withContext(Dispatchers.IO) { api.getUnpaidOrders() }
            // The error is cleared only after a successful load, so the error view stays up while
            // retries keep failing.
            error = null
        } catch (e: ApiException) {
            // The last loaded orders are kept in state; the early return below keeps them hidden
            // while this is set.
            error = e
        }
    }

    val dateFormatter = remember { DateFormatter() }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(stringResource(R.string.pending_payments_title), style = MaterialTheme.typography.headlineSmall)
        // Copied into a local so the smart cast to non-null works on the delegated state.
        val failure = error
        if (failure != null) {
            Text(stringResource(R.string.compose_error, failure.code))
            Button(onClick = { attempt++ }) { Text(stringResource(R.string.compose_retry)) }
            // Ends the column here so no orders are drawn under the error.
            return@Column
        }
        orders?.takeIf { it.isEmpty() }?.let { Text(stringResource(R.string.pending_payments_empty)) }
        orders?.forEach { order ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(order.productName, style = MaterialTheme.typography.titleMedium)
                // Two decimals in the device locale: price 12.5 with "EUR" gives "12.50 EUR", or
                // "12,50 EUR" where the comma is the decimal mark.
                Text(String.format(Locale.getDefault(), "%.2f %s", order.price, order.currencyCode))
                Text(dateFormatter.format(order.createdOn), style = MaterialTheme.typography.bodySmall)
                Button(onClick = {
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { api.retryPendingOrder(order.id) }
                            // Reloading fetches the unpaid list again, so the order just paid no
                            // longer appears.
                            attempt++
                        } catch (e: ApiException) {
                            // A failed payment shows the same error view, and its retry reloads
                            // the list instead of repeating this payment.
                            error = e
                        }
                    }
                }) { Text(stringResource(R.string.pending_payments_retry)) }
            }
            HorizontalDivider()
        }
    }
}
