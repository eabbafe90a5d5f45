/*
 * A Compose screen listing the document kinds accepted for registration. It loads the supported
 * documents from KycApi on the IO dispatcher and keeps a kind when at least one entry supports it.
 * On failure it shows the ApiException code with a retry button. Retrying increments attempt,
 * which restarts the loading effect.
 */
package seat.code.emobility.documents.ui.view

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import adapters.StagesViewAdapter
import analytics.Analytics
import analytics.events.RegistrationDocumentEvent
import analytics.events.RegistrationScreenEvent
import common.error.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import navigation.NavCommand
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.kyc.KycApi
import seat.code.emobility.api.kyc.model.KycProcessesApiModel
import stages.DocumentType
import tracking.Tracker

/**
 * The screen name sent with both analytics events.
 */
private const val SCREEN = "Documents"

/**
 * The documents to register with: each kind that some issuing country supports. Choosing one opens
 * its upload for the registration.
 */
@Composable
internal fun RegisterDocumentsContent() {
    val context = LocalContext.current
    val di = remember { EmobilityApplication.instance.di.direct }
    val tracker = remember { di.instance<Tracker>() }
    // A navigation function from DI. It takes the context and a builder that turns a base path
    // into a NavCommand.
    val navigate = remember { di.instance<(Context?, (String) -> NavCommand) -> Unit>() }
    // Null until the first successful load, so nothing is listed before then.
    var documents by remember { mutableStateOf<List<DocumentType>?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<ApiException?>(null) }

    // Keyed on Unit, so the screen event is tracked once per entry into composition and not on
    // each retry.
    LaunchedEffect(Unit) { Analytics.track(RegistrationScreenEvent(SCREEN), tracker) }
    // Keyed on attempt, so each increment cancels any running load and starts a new one.
    LaunchedEffect(attempt) {
        try {
            // Both the DI lookup and the call run on the IO dispatcher.
            val supported = withContext(Dispatchers.IO) { di.instance<KycApi>().getSupportedDocuments().documents }
            // The order is fixed: ID card, passport, driving licence. For example, if one entry
            // supports only passports and another only ID cards, the list is ID card and then
            // passport.
            documents = listOfNotNull(
                DocumentType.ID_CARD.takeIf { supported.any { it.idCardSupported } },
                DocumentType.PASSPORT.takeIf { supported.any { it.passportSupported } },
                DocumentType.DRIVER_LICENSE.takeIf { supported.any { it.drivingLicenseSupported } }
            )
            // A later success clears an earlier error.
            error = null
        } catch (e: ApiException) {
            error = e
        }
    }

    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.register_documents_title), style = MaterialTheme.typography.headlineSmall)
        error?.let {
            Text(stringResource(R.string.compose_error, it.code))
            Button(onClick = { attempt++ }) { Text(stringResource(R.string.compose_retry)) }
        }
        documents?.forEach { document ->
            Text(
                stringResource(StagesViewAdapter.stageNames.getValue(document)),
                Modifier.fillMaxWidth().clickable {
                    // The document's string value is both the analytics label and the
                    // documentsType query parameter.
                    Analytics.track(RegistrationDocumentEvent(SCREEN, document.string), tracker)
                    // The path is base/documents/upload, with the document type and
                    // Usage.REGISTRATION as query parameters.
                    navigate(context) { base ->
                        NavCommand("$base/documents/upload?documentsType=${document.string}&usage=${KycProcessesApiModel.Usage.REGISTRATION}")
                    }
                }.padding(vertical = 16.dp)
            )
            HorizontalDivider()
        }
    }
}
