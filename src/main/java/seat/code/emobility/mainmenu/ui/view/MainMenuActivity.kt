/*
 * Builds the main menu entirely in Compose. In onCreate, a ComposeView renders
 * CustomerProfileDialogHost and becomes the activity's whole content.
 */
package seat.code.emobility.mainmenu.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import mainmenucontent.CustomerProfileDialogHost

/**
 * Activity hosting the application's main menu.
 */
internal class MainMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ComposeView(this).apply {
            // The composition is released only when the lifecycle owning the view tree is
            // destroyed, not merely when the view detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent(CustomerProfileDialogHost)
        }.also { setContentView(it) }
    }
}
