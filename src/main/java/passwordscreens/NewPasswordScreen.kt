/*
 * A form that sets a new password through the account API, in one column that switches to a
 * confirmation once the call succeeds. A tap first validates locally, showing an empty or mismatch
 * text. Only when no message results does it launch the call on the IO dispatcher. An ApiException
 * shows the generic error text filled with the backend code.
 */
package passwordscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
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

/**
 * Sets a new password for the account of [email]: the password and its repeat must be filled in
 * and equal before it is sent.
 */
@Composable
fun NewPasswordScreen(email: String) {
    // Looked up once in the application's DI container and kept across recompositions.
    val api = remember { EmobilityApplication.instance.di.direct.instance<AccountApi>() }
    // Bound to this composable, so leaving the screen cancels a pending request.
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    // Read during composition because stringResource cannot be called inside the onClick lambda.
    val empty = stringResource(R.string.new_password_empty)
    val mismatch = stringResource(R.string.new_password_mismatch)
    val failed = stringResource(R.string.compose_error)
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.new_password_title), style = MaterialTheme.typography.headlineSmall)
        if (done) {
            Text(stringResource(R.string.new_password_done))
            // Returns from the Column lambda, so the fields and the button are no longer composed
            // after success.
            return@Column
        }
        Text(email)
        OutlinedTextField(password, { password = it }, label = { Text(stringResource(R.string.new_password_field)) },
            visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(repeat, { repeat = it }, label = { Text(stringResource(R.string.new_password_repeat)) },
            visualTransformation = PasswordVisualTransformation())
        message?.let { Text(it) }
        Button(onClick = {
            message = when {
                password.isEmpty() || repeat.isEmpty() -> empty
                password != repeat -> mismatch
                else -> null
            }
            if (message == null) scope.launch {
                try {
                    // done is set only after the call returns without throwing.
                    withContext(Dispatchers.IO) { api.setNewPassword(email, password) }
                    done = true
                } catch (e: ApiException) {
                    // Only ApiException is caught; its code fills the placeholder of the
                    // compose_error text.
                    message = String.format(failed, e.code)
                }
            }
        }) { Text(stringResource(R.string.new_password_save)) }
    }
}
