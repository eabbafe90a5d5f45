/*
 * Shows the notification center. In onCreate, a ComposeView that renders
 * NotificationCenterScreenHost becomes the activity's only content view, with no XML layout
 * involved.
 */
package seat.code.emobility.notificationcenter.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import notificationcentercontent.NotificationCenterScreenHost

/**
 * Activity hosting the notification center UI. */
class NotificationCenterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ComposeView(this).apply {
            // The composition survives detach and reattach and is disposed only when the
            // activity's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent(NotificationCenterScreenHost)
        }.also { setContentView(it) }
    }
}
