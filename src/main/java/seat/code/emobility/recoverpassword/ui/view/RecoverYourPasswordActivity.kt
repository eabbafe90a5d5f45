package seat.code.emobility.recoverpassword.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import passwordscreens.RecoverYourPasswordScreen

/**
 * Activity showing the screen to request a new password.
 *
 * It retrieves the email address passed into the activity via the intent data. */
class RecoverYourPasswordActivity : AppCompatActivity() {

    /**
     * Read from the intent's data URI on every access. Throws IllegalArgumentException when the
     * intent, its data or the "email" query parameter is absent.
     */
    private val email: String get() {
        return intent?.data?.getQueryParameter("email") ?: throw IllegalArgumentException("Email must not be null.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // The email getter runs inside this content lambda. A missing parameter therefore
            // fails when the content composes, not at the setContent call.
            setContent {
                RecoverYourPasswordScreen(
                    email = email
                )
            }
        }.also { setContentView(it) }
    }
}
