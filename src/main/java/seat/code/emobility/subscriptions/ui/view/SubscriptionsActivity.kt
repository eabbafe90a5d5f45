/*
 * Hosts the subscriptions screen as a ComposeView that becomes the activity's whole content view.
 * Its content is the composable held in SubscriptionsContent.screen.
 */
package seat.code.emobility.subscriptions.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import content.SubscriptionsContent

class SubscriptionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val composeView = ComposeView(this).apply {
            // Keeps the composition alive until the view tree's lifecycle owner is destroyed.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            setContent(SubscriptionsContent.screen)
        }

        setContentView(composeView)
    }
}
