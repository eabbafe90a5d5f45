/*
 * A Compose screen that starts a KYC process for the given usage. It passes the process token, an
 * OnboardingClient and one OnboardingStage per document type to the onboarding StatusActivity.
 * That activity's result carries a user-status JSON, which each stage reads to mark its row done
 * or failed and to send a success or fail analytics event; rows with no result yet show as to do.
 * The stages, the result map and the last API error are remembered, so they survive recomposition
 * but not the composable leaving the composition.
 */
package upload

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import adapters.StagesViewAdapter
import analytics.Analytics
import analytics.events.DocumentFailEvent
import analytics.events.DocumentSuccessEvent
import analytics.events.ScreenDocumentTypeEvent
import client.OnboardingClient
import com.lordabex.onboarding.ui.view.status.StatusActivity
import common.error.ApiException
import configuration.OnboardingConfig
import environment.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.api.kyc.KycApi
import stages.DocumentType
import stages.OnboardingStage
import tracking.Tracker

/**
 * The screen name sent with every analytics event of this screen.
 */
private const val SCREEN = "Upload Documents"

/**
 * A row per document type. Uploading starts a KYC process for the usage and opens the identity
 * onboarding with its token and a stage per document; the user status it returns marks each
 * document done or failed (every one fails when the onboarding ends without it).
 */
@Composable
fun UploadDocumentsScreen(params: UploadDocumentsParams) {
    val context = LocalContext.current
    val di = remember { EmobilityApplication.instance.di.direct }
    val tracker = remember { di.instance<Tracker>() }
    val stages = remember(params) {
        // Every name in documentTypes must match a DocumentType string; otherwise first throws
        // while the screen is composed.
        params.documentTypes.map { type -> OnboardingStage(DocumentType.values().first { it.string == type }) }
    }
    // A missing key means not attempted yet. The map is observable state, so writing to it redraws
    // the rows.
    val uploaded = remember { mutableStateMapOf<DocumentType, Boolean>() }
    var error by remember { mutableStateOf<ApiException?>(null) }
    val scope = rememberCoroutineScope()

    // Runs once for each params value, not on every recomposition.
    LaunchedEffect(params) {
        Analytics.track(ScreenDocumentTypeEvent(SCREEN, params.documentTypes.joinToString(",")), tracker)
    }
    val onboarding = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val status = result.data?.getStringExtra("userStatus")?.takeIf { result.resultCode == Activity.RESULT_OK }
        stages.forEach { stage ->
            status?.let { stage.updateStatus(JSONObject().put("user", JSONObject(it))) }
            // Checking the status keeps an isDone left over from an earlier result from counting
            // in a run that returned none.
            val done = status != null && stage.isDone
            uploaded[stage.type] = done
            val event = if (done) DocumentSuccessEvent(SCREEN, stage.type.string) else DocumentFailEvent(SCREEN, stage.type.string)
            Analytics.track(event, tracker)
        }
    }

    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.upload_documents_title), style = MaterialTheme.typography.headlineSmall)
        stages.forEach { stage ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                // getValue throws if StagesViewAdapter.stageNames has no entry for the stage's
                // type.
                Text(stringResource(StagesViewAdapter.stageNames.getValue(stage.type)))
                Spacer(Modifier.weight(1f))
                Text(stringResource(when (uploaded[stage.type]) {
                    true -> R.string.upload_documents_done
                    false -> R.string.upload_documents_failed
                    null -> R.string.upload_documents_to_do
                }))
            }
        }
        // Shows the last API error's code until a later token request succeeds.
        error?.let { Text(stringResource(R.string.compose_error, it.code)) }
        Button(onClick = {
            scope.launch {
                try {
                    // The token request runs on the IO dispatcher. An ApiException is shown on
                    // screen, but other exceptions are not caught here.
                    val token = withContext(Dispatchers.IO) { di.instance<KycApi>().createKycProcess(params.usage).token }
                    error = null
                    // The remembered stages go into the config and are the same objects read again
                    // when the result arrives.
                    val config = OnboardingConfig(token, OnboardingClient(token, Environment.current().getTenantId()), stages)
                    onboarding.launch(Intent(context, StatusActivity::class.java).putExtra("config", config))
                } catch (e: ApiException) {
                    error = e
                }
            }
        }) { Text(stringResource(R.string.upload_documents_upload)) }
    }
}
