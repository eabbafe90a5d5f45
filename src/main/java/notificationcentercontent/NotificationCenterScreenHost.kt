/*
 * Shows the customer's notifications in one scrolling column, loading them from the notifications
 * API ten at a time. One effect, keyed on page and attempt, fetches a page on the IO dispatcher
 * and appends it to a state list that lives as long as the composition. After page 1 is fetched,
 * the same effect calls the mark-all-read endpoint. The buttons at the bottom drive loading: load
 * more increments page and retry increments attempt. hasMore and error decide which of those
 * controls, or the empty text, appears under the list.
 */
package notificationcentercontent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import common.error.ApiException
import customernotification.CustomerNotificationError
import formatting.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.customernotifications.model.CustomerNotificationApiModel
import seat.code.emobility.api.customernotifications.model.CustomerNotificationApiModel.FeedbackLevel
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel
import seat.code.emobility.notificationcenter.data.paging.exception.CustomerNotificationException

/**
 * A page that comes back with exactly this many items is taken to mean more may follow. With 20
 * notifications, page 2 returns 10 and keeps the button, then page 3 returns 0 and hides it.
 */
private const val PAGE_SIZE = 10

/**
 * The customer's notifications, a page at a time, newest first. Once the first page is shown, all
 * of them are marked read on the backend; those loaded before keep their unread mark.
 */
val NotificationCenterScreenHost: @Composable () -> Unit = { NotificationCenterScreen() }

@Composable
private fun NotificationCenterScreen() {
    // Looked up once in the application's DI container and kept across recompositions.
    val api = remember { EmobilityApplication.instance.di.direct.instance<CustomerNotificationsApi>() }
    val notifications = remember { mutableStateListOf<CustomerNotificationApiModel>() }
    // Pages are 1-based; each increment re-runs the effect and appends the next page to what is
    // already shown.
    var page by remember { mutableIntStateOf(1) }
    // Exists only to re-key the effect: bumping it reloads the current page after a failure
    // without moving to the next one.
    var attempt by remember { mutableIntStateOf(0) }
    // Null until the first answer, so neither the load-more button nor the empty text shows while
    // page 1 is loading.
    var hasMore by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<CustomerNotificationException?>(null) }

    // A change to either key cancels a running load and starts a new one for the current values.
    LaunchedEffect(page, attempt) {
        try {
            val loaded = withContext(Dispatchers.IO) {
                // The mark-all-read call sits inside the same IO block. If it throws an
                // ApiException, the fetched page is discarded as well, and a retry fetches page 1
                // again.
                api.getCustomerNotifications(CustomerNotificationParamsApiModel(page, PAGE_SIZE))
                    .also { if (page == 1) api.markAsReadAllCustomerNotification() }
            }
            // Appended, not replaced. Retry is only offered after a failed load, which added
            // nothing, so a retried page is not listed twice.
            notifications += loaded
            // A short page, such as 7 items, sets this to false and removes the load-more button.
            hasMore = loaded.size == PAGE_SIZE
            // Clears the failure of an earlier attempt once a retry succeeds.
            error = null
        } catch (e: ApiException) {
            // Only ApiException is caught. A backend code of "500" is shown as a network error and
            // every other code as unknown.
            error = CustomerNotificationException(
                if (e.code == "500") CustomerNotificationError.NETWORK else CustomerNotificationError.UNKNOWN
            )
        }
    }

    // Built once, so each createdOn is rendered as day/month/year hours:minutes without recreating
    // the formatter.
    val dateFormatter = remember { DateFormatter("dd/MM/yyyy HH:mm") }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(stringResource(R.string.notifications_title), style = MaterialTheme.typography.headlineSmall)
        notifications.forEach { notification ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Row {
                    // The level's enum name is shown as it is, tinted by color().
                    Text(notification.feedbackLevel.name, color = notification.feedbackLevel.color())
                    // Unread is judged only by the readOn value the page was loaded with; it does
                    // not change on screen after mark-all-read.
                    if (notification.readOn == null) {
                        Text(stringResource(R.string.notifications_unread), Modifier.padding(start = 8.dp), color = Color.Blue)
                    }
                }
                Text(notification.title, style = MaterialTheme.typography.titleMedium)
                Text(notification.body)
                Text(dateFormatter.format(notification.createdOn), style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
        }
        // Copied into a local so the null check smart-casts; the delegated var cannot be
        // smart-cast.
        val failure = error
        // An error hides load more. When hasMore is false and items are listed, nothing is shown
        // under them.
        when {
            failure != null -> {
                Text(stringResource(R.string.notifications_error, failure.message))
                // Retries the same page by bumping attempt; page stays as it is.
                Button(onClick = { attempt++ }) { Text(stringResource(R.string.compose_retry)) }
            }
            hasMore == true -> Button(onClick = { page++ }) { Text(stringResource(R.string.notifications_load_more)) }
            hasMore == false && notifications.isEmpty() -> Text(stringResource(R.string.notifications_empty))
        }
    }
}

/**
 * Exhaustive when without else, so a level added to FeedbackLevel stops compiling here until it
 * gets a colour.
 */
private fun FeedbackLevel.color() = when (this) {
    FeedbackLevel.IMPORTANT -> Color(0xFFC62828)
    FeedbackLevel.SUCCESS -> Color(0xFF2E7D32)
    FeedbackLevel.WARNING -> Color(0xFFEF6C00)
    FeedbackLevel.INFO -> Color(0xFF1565C0)
}
