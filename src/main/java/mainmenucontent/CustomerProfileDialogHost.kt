/*
 * Shows a profile entry in a column; tapping it sets an open flag that brings the profile dialog
 * into composition, and dismissing clears the flag. The dialog fetches the customer on the IO
 * dispatcher in an effect keyed by a retry counter. It keeps the result and the last ApiException
 * in remembered state and renders whichever of the two is present. Because that state is
 * remembered inside the dialog, closing drops it, so the next opening starts empty and fetches
 * again.
 */
package mainmenucontent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.profile.model.ProfileFields
import common.error.ApiException
import formatting.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.account.AccountApi

/**
 * The main menu with the signed-in customer's profile: the profile entry opens a dialog with the
 * customer's fields, loaded from the backend each time it opens.
 */
val CustomerProfileDialogHost: @Composable () -> Unit = {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp)) {
        TextButton(onClick = { open = true }) { Text(stringResource(R.string.profile_title)) }
    }
    if (open) CustomerProfileDialog(onDismiss = { open = false })
}

@Composable
private fun CustomerProfileDialog(onDismiss: () -> Unit) {
    // Looked up once per dialog opening from the application container.
    val api = remember { EmobilityApplication.instance.di.direct.instance<AccountApi>() }
    var profile by remember { mutableStateOf<ProfileFields?>(null) }
    // Retry counter: the effect below restarts whenever it changes, starting at 0 when the dialog
    // opens.
    var attempt by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<ApiException?>(null) }
    LaunchedEffect(attempt) {
        try {
            val customer = withContext(Dispatchers.IO) { api.getCustomer() }
            profile = ProfileFields(customer.name, customer.surname, customer.email, customer.phone, customer.birthdate)
            // A success clears an earlier error, so the retry button goes away.
            error = null
        } catch (e: ApiException) {
            // Only ApiException is caught here; a profile loaded earlier stays shown beside the
            // error.
            error = e
        }
    }

    val dateFormatter = remember { DateFormatter() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.compose_close)) } },
        title = { Text(stringResource(R.string.profile_title)) },
        text = {
            Column {
                // Copied to a local so the null check below can smart-cast it; a delegated var
                // can't be smart-cast.
                val failure = error
                profile?.let {
                    Text(stringResource(R.string.profile_name, it.name))
                    Text(stringResource(R.string.profile_surname, it.surname))
                    Text(stringResource(R.string.profile_email, it.email))
                    Text(stringResource(R.string.profile_phone, it.phone))
                    Text(stringResource(R.string.profile_birthdate, it.formatBirthdate(dateFormatter)))
                }
                if (failure != null) {
                    Text(stringResource(R.string.compose_error, failure.code))
                    // Bumping the counter, e.g. from 0 to 1, reruns the fetch.
                    Button(onClick = { attempt++ }) { Text(stringResource(R.string.compose_retry)) }
                }
            }
        }
    )
}
