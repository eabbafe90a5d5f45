/*
 * Displays orders awaiting payment. In onCreate, a ComposeView rendering PendingPaymentsOrdersHost
 * becomes the activity's entire content.
 */
package seat.code.emobility.orders.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import pendingpaymentscontent.PendingPaymentsOrdersHost

/**
 * Activity hosting the orders that are awaiting payment. */
class PendingPaymentsOrdersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The host is passed as is, with no arguments taken from the intent or the saved
            // state.
            setContent(PendingPaymentsOrdersHost)
        }.also { setContentView(it) }
    }
}
