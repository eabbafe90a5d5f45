/*
 * Hosts the document registration screen by setting a ComposeView as the activity's content and
 * rendering RegisterDocumentsContent in it. Disposal is tied to the view tree lifecycle being
 * destroyed, so a temporary detach keeps the composition.
 */
package seat.code.emobility.documents.ui.view

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

class RegisterDocumentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            ComposeView(this).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    RegisterDocumentsContent()
                }
            }
        )
    }
}
