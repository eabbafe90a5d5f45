/*
 * Displays one subscription's detail screen in Compose. It passes the screen a view model resolved
 * from a Kodein container and the id read from the launching intent's data URI. The container is
 * fetched from SubscriptionsDiHolder only on first access.
 */
package seat.code.emobility.subscriptions.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import injection.SubscriptionsDiHolder
import org.kodein.di.DI
import org.kodein.di.DIAware
import org.kodein.di.android.x.viewmodel.viewModel
import screens.SubscriptionDetailScreen
import viewmodels.SubscriptionDetailViewModel

class SubscriptionDetailActivity : AppCompatActivity(), DIAware {
    override val di: DI by lazy(DiProvider)

    private val viewModel: SubscriptionDetailViewModel by viewModel()

    /**
     * Reads the subscriptionId query parameter. A missing data URI or parameter throws
     * IllegalArgumentException during composition, because this is called from setContent.
     */
    private fun subscriptionIdOf(): String {
        return intent.data?.getQueryParameter("subscriptionId")
            ?: throw IllegalArgumentException(
                "The subscription id argument must not be null."
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val composeView = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            setContent {
                SubscriptionDetailScreen(viewModel, subscriptionIdOf())
            }
        }

        setContentView(composeView)
    }

    /**
     * Serves as the lazy initializer for di, so the holder is queried once, when the container is
     * first needed.
     */
    private object DiProvider : () -> DI {
        override fun invoke(): DI = SubscriptionsDiHolder.diAware().di
    }
}
