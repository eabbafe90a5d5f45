/*
 * A one-button screen that asks the account API for a recovery mail for the given email. Once the
 * call returns, it replaces the button with a text saying the mail was sent. The request runs on
 * the IO dispatcher in a scope bound to the composable. An ApiException is kept in state and its
 * code is shown above the button, which can then be tapped again.
 */
package passwordscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import common.error.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.account.AccountApi

/** Asks the backend for a mail to recover the password of [email], then confirms it was sent. */
@Composable
fun RecoverYourPasswordScreen(email: String) {
    val api = remember { EmobilityApplication.instance.di.direct.instance<AccountApi>() }
    val scope = rememberCoroutineScope()
    var sent by remember { mutableStateOf(false) }
    // Holds the last failure. A later success does not clear it, but the sent branch no longer
    // shows it.
    var error by remember { mutableStateOf<ApiException?>(null) }
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.recover_password_title), style = MaterialTheme.typography.headlineSmall)
        if (sent) {
            Text(stringResource(R.string.recover_password_sent, email))
            // Stops the column here, so the email and the button disappear after success.
            return@Column
        }
        Text(email)
        error?.let { Text(stringResource(R.string.compose_error, it.code)) }
        Button(onClick = {
            scope.launch {
                try {
                    // sent is set only when the call returns without throwing.
                    withContext(Dispatchers.IO) { api.requestPasswordRecovery(email) }
                    sent = true
                } catch (e: ApiException) {
                    // Only ApiException is caught; its code fills the compose_error text above the
                    // button.
                    error = e
                }
            }
        }) { Text(stringResource(R.string.recover_password_send)) }
    }
}
