/*
 * Shows up to two clickable banners over the map, each of which opens an activity. A counter
 * bumped on every ON_RESUME keys an effect that asks the order API and then the notifications API
 * on the IO dispatcher. The effect stores one flag per banner, and the column renders a Banner for
 * each flag that is true.
 */
package mapbannercontent

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import common.error.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.customernotifications.CustomerNotificationsApi
import seat.code.emobility.api.customernotifications.model.CustomerNotificationParamsApiModel
import seat.code.emobility.api.order.OrderApi
import seat.code.emobility.notificationcenter.ui.view.NotificationCenterActivity
import seat.code.emobility.orders.ui.view.PendingPaymentsOrdersActivity

/**
 * The banners over the map, checked again each time the map shows: one when orders wait for
 * payment (opens the pending payments), one when notifications are unread (opens the notification
 * center). A check that fails shows no banner.
 */
val MapBannerHost: @Composable () -> Unit = { MapBanners() }

@Composable
private fun MapBanners() {
    // The container's direct view, so each check resolves the APIs by type on every run.
    val di = remember { EmobilityApplication.instance.di.direct }
    // Check counter; it stays 0 until the first resume, so no request is made before the screen
    // resumes.
    var check by remember { mutableIntStateOf(0) }
    var unpaidOrders by remember { mutableStateOf(false) }
    var unreadNotifications by remember { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { check++ }
    LaunchedEffect(check) {
        // The effect also runs once with 0 when it enters composition; returning here leaves
        // loading to the resume, which makes check 1 and runs the check once.
        if (check == 0) return@LaunchedEffect
        // An ApiException sets the flag to false, so a failed check also hides a banner shown
        // earlier.
        unpaidOrders = try {
            withContext(Dispatchers.IO) { di.instance<OrderApi>().getUnpaidOrders().isNotEmpty() }
        } catch (e: ApiException) {
            false
        }
        unreadNotifications = try {
            withContext(Dispatchers.IO) {
                // Only the notifications this one request returns are looked at; any with no
                // readOn counts as unread.
                di.instance<CustomerNotificationsApi>().getCustomerNotifications(CustomerNotificationParamsApiModel(1, 10))
                    .any { it.readOn == null }
            }
        } catch (e: ApiException) {
            false
        }
    }

    val context = LocalContext.current
    Column {
        // Both banners may show together, with pending payments first.
        if (unpaidOrders) Banner(stringResource(R.string.banner_pending_payments)) {
            context.startActivity(Intent(context, PendingPaymentsOrdersActivity::class.java))
        }
        if (unreadNotifications) Banner(stringResource(R.string.banner_unread_notifications)) {
            context.startActivity(Intent(context, NotificationCenterActivity::class.java))
        }
    }
}

@Composable
private fun Banner(text: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(8.dp).clickable(onClick = onClick)) {
        Text(text, Modifier.padding(16.dp))
    }
}
